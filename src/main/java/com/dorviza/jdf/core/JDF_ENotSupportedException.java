package com.dorviza.jdf.core;

/**
 * This subclass of the runtime exception signals that certain JDF information could not be extracted from a JDF file
 * and some default values are used or the given file is inconsistent in terms of valid JDF set-up protocol.
 * @see RuntimeException applies to this class
 */
    public class JDF_ENotSupportedException extends RuntimeException {
        /**
         * Without a reason, a fixed message marking the feature as unknown is used.
         */
        public JDF_ENotSupportedException()
        {
          super("JDF unsupported feature exception: unknown");
        }

        public JDF_ENotSupportedException( String pReason )
        {
          super(pReason);
        }

        /**
         * Keeps the cause so the original stack trace is kept with the reason.
         */
        public JDF_ENotSupportedException( String pReason, Throwable pCause )
        {
          super(pReason, pCause);
        }

        public JDF_ENotSupportedException( Throwable pCause )
        {
          super(pCause);
        }
    }
