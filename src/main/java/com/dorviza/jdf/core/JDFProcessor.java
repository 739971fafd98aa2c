/*
 * Processes one incoming JDF job file: Handle locks the file, parses it from the context's stream
 * and runs the node tree through ExecuteNode. It then writes the updated document to the output
 * folder when no work is pending, or to the wait folder when some process is still in progress.
 * ExecuteNode dispatches by node type to product, process-group, combined or plain process
 * handlers built by the factory. Each branch returns the same four-element list (work-in-progress
 * count, done count, wait-for keys, unsupported flag), which ExecuteChildren sums and Handle
 * reads. Product handling is serialized across all instances by one static monitor, and TRun
 * carries the outcome back to the caller.
 */
package com.dorviza.jdf.core;

import com.ralletor.bg.core.server.bgtypes.BG_TUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Logger;
import org.cip4.jdflib.core.JDFComment;
import org.cip4.jdflib.core.JDFDoc;
import org.cip4.jdflib.core.JDFElement;
import org.cip4.jdflib.core.JDFParser;
import org.cip4.jdflib.core.JDFResourceLink;
import org.cip4.jdflib.core.VElement;
import org.cip4.jdflib.core.VString;
import org.cip4.jdflib.datatypes.JDFAttributeMap;
import org.cip4.jdflib.datatypes.VJDFAttributeMap;
import org.cip4.jdflib.node.JDFNode;
import org.cip4.jdflib.pool.JDFAuditPool;
import org.cip4.jdflib.resource.JDFNotification;
import org.cip4.jdflib.resource.JDFResource;
import org.cip4.jdflib.util.JDFDate;
import org.cip4.jdflib.util.StringUtil;

final public class JDFProcessor {

    // ~ Static initializers/initialization
    // -----------------------------------------------------------------------------------------

    private static Logger sLogger = Logger.getLogger( JDFProcessor.class );

    /**
     * Monitor shared by every instance, so only one thread at a time runs product handlers.
     * Because it is created with new, it is a distinct object from the cached Byte.valueOf
     * instance, so boxing the same value elsewhere does not share this monitor.
     */
    private static final Byte sProdHandLock = new Byte( ( byte ) 0x02 );

    /**
     * Counts unlicensed product handlers across all instances. It is only changed inside the
     * sProdHandLock block, and the warning is logged only while it is below 2, that is, for the
     * first occurrence.
     */
    private static long sProdLicWarn = 0;

    // ~ Instance/static variables
    // ---------------------------------------------------------------------------------------

    private JDF_TMiscFactory iFac = null;

    /**
     * Handed to every licensed product handler just before it handles or aborts a product node.
     */
    private JDF_TFW.TPagesParams iPagesParams;
    private JDF_TFW.TJobCreationParams iJobCreationParams;
    /**
     * When false, every product handler from the factory is used without calling IsLicensed.
     */
    private boolean iLicenseChecking = true;

    // ~ Constructors
    // -----------------------------------------------------------------------------------------------------

    JDFProcessor( JDF_TMiscFactory iFac ) {
        super();
        // Source of every handler, of the event bus and of the agent name written into error
        // notifications.
        this.iFac = iFac;
    }

    // ~ Methods
    // ----------------------------------------------------------------------------------------------------------
    void SetName( String name ) {
        // not used
    }

    void SetJobCreationParams( JDF_TFW.TJobCreationParams jobCreationParams ) {
        this.iJobCreationParams = jobCreationParams;
    }

    void SetPagesParams( JDF_TFW.TPagesParams aPagesParams ) {
        this.iPagesParams = aPagesParams;
    }

    // not used
    void SetParseValidating( boolean aParseValidating ) {
    }

    /**
     * Read before each product handler runs, in both product-node paths.
     */
    void SetLicenseChecking( boolean licenseChecking ) {
        iLicenseChecking = licenseChecking;
    }

    /**
     * Returns a TRun whose result is the file the input ended up as. That is the output-folder
     * copy when finished, null when waiting or when the input was locked by someone else, and an
     * output-folder path or a .err file on failure. Its related-file changes and extra info
     * describe what the job waits for.
     */
    public TRun Handle(
            JDF_TFileContext context, boolean aAbort ) {
        TRun run = new TRun();
        HF_TFolder hf = context.getHotFolder();
        File inputFile = context.getIncomingFile();
        File f = null;
        File inprocessFile = null;
        File errFile = null;
        // Exactly one of queue entry id or hot folder is recorded on the TRun.
        String qeId = context.getQEId();
        if ( qeId != null )
            run.SetQEId( qeId );
        else
            run.SetHFolder( hf );
        run.SetRelatedFiles( context.getCopyRelatedFiles() );

        // A queue entry can still sit in the wait folder, so it is moved into the work folder
        // first. A null return from MoveFile is treated as success. Any throwable here is ignored
        // and processing goes on from the original location.
        if ( qeId != null ) {
            try {
                if ( hf.getWaitDir().equals( inputFile.getParentFile() ) ) {
                    File f1 = new File(
                            hf.getWorkDir(),
                            inputFile.getName() );
                    if ( JDF_TUtl.MoveFile( inputFile, f1 ) == null ) {
                        inputFile = f1;
                    } else {
                        sLogger.warn( "Handle: problem moving file from waitdir:"
                                        + inputFile );
                    }
                }
            } catch ( Throwable t ) {
                // nop
            }
        }

        // Tracks the path under which the JDF is reported in logs and events; it follows the file
        // into the output or wait folder below.
        inprocessFile = inputFile;
        sLogger.info( "processing file:" + inputFile );
        boolean waiting = false;
        JDFNode root = null;
        RandomAccessFile raf = null;
        FileLock fl = null;
        JDFDoc jdfDoc = null;
        FileOutputStream fos = null;
        FileLock flo = null;
        OutputStream os = null;
        try {
            BG_TUtils.SetFileAttribute( inputFile,
                    ( short ) 5,
                    false );
            // Opened read-write so an exclusive channel lock can be taken and, later, so the file
            // can be truncated with setLength(0).
            raf = new RandomAccessFile( inputFile, "rw" );
            try {
                // tryLock returns null when another process already holds a lock on the file; an
                // exception leaves fl null as well.
                fl = raf.getChannel().tryLock();
            } catch ( Exception e ) {
                e.printStackTrace();
            } finally {
                // Without a lock the file is left untouched. inputFile is nulled before returning,
                // so the outer finally block, which still runs on this return, neither moves nor
                // deletes it, and the result stays null.
                if ( fl == null ) {
                    try {
                        raf.close();
                        raf = null;
                    } catch ( Throwable t ) {
                    }
                    sLogger.warn( "ignored file:" + inputFile );
                    inputFile = null;
                    run.SetResult( inputFile );
                    return run;
                }
            }
            try {
                // Hands the open file to the context for reading. A FileNotFoundException is only
                // debug-logged by the handler further down, and f is still null at that point, so
                // the finally block truncates and deletes the input.
                context.setRAF( raf );
            } catch ( FileNotFoundException ffe ) {
                run.SetResult( inputFile );
                throw ffe;
            } catch ( Exception e ) {
                // For any other failure f names the same file in the output folder, so the finally
                // block drops the input there.
                f = new File( hf.getOutputDir(), inputFile.getName() );
                run.SetResult( f );
                throw e;
            }
            // The JDF file named by the context can differ from the incoming file. From here on f
            // points to its name in the output folder, so every failure below moves the input into
            // the output folder.
            inprocessFile = f = context.getJDFFile();
            f = new File( hf.getOutputDir(), f.getName() );
            InputStream is = context.getJDFInputStream();
            // The .err path is recorded on the run and filled by the ParseException handler with
            // the stack trace.
            if ( is == null ) {
                errFile = new File( hf.getOutputDir(),
                        inprocessFile.getName() + ".err" );
                run.SetResult( errFile );
                throw new ParseException( "no JDF stream found." );
            }
            try {
                JDFParser parser = new JDFParser();
                // parseStream returns null on failure and keeps the cause in m_lastExcept.
                // Rethrowing it lets the catch below wrap it like any other parse error; a null
                // document with no stored cause is caught by the root check further down.
                jdfDoc = parser.parseStream( is );
                if ( jdfDoc != null ) {
                    root = jdfDoc.getJDFRoot();
                } else {
                    if ( parser.m_lastExcept != null ) {
                        throw parser.m_lastExcept;
                    }
                }
            } catch ( Throwable t ) {
                sLogger.debug( this,
                        t );
                errFile = new File( hf.getOutputDir(),
                        inprocessFile.getName() + ".err" );
                run.SetResult( errFile );
                throw new ParseException( "Failed to parse "
                        + f.getAbsolutePath(),
                        t );
            } finally {
                is = null;
                // The context's reference to the random access file is dropped whether or not
                // parsing worked; Handle keeps its own handle and lock until the finally block.
                context.setRAF( null );
            }
            if ( root == null ) {
                errFile = new File( hf.getOutputDir(),
                        inprocessFile.getName() + ".err" );
                run.SetResult( errFile );
                throw new ParseException( "Failed to parse "
                        + f.getAbsolutePath() + " : null root" );
            }
            boolean bDone = false;
            // Subscriptions carried in the node info are extracted (flag true) before execution
            // and reversed (flag false) only when the job finishes; a waiting job keeps them.
            ExtractNodeInfoSubscriptions( root );
            ArrayList al = null;
            try {
                al = null;
                Integer wipCount = null;
                Integer nDone = null;
                try {
                    // Any throwable from execution becomes an Error notification in the root's
                    // audit pool and a wipCount of -1. That sends the job to the output folder as
                    // finished, and nDone stays null in the log.
                    al = ExecuteNode( root,
                            context,
                            aAbort );
                    wipCount = ( Integer ) al.get( 0 );
                    nDone = ( Integer ) al.get( 1 );
                } catch ( Throwable t ) {
                    LogExceptionInNode( root, t );
                    wipCount = new Integer( -1 );
                }
                sLogger.debug( "WIP:" + wipCount );
                sLogger.debug( ":Done:" + nDone );
                // Example: one process left InProgress with one wait key gives wipCount 1, so the
                // job goes to the wait folder; 0 or -1 sends it to output.
                if ( wipCount.intValue() <= 0 ) {
                    f = new File( hf.getOutputDir(),
                            inprocessFile.getName() );
                    bDone = true;
                    inprocessFile = f;
                    UnExtractNodeInfoSubscriptions( root );
                    run.AddRFilChange( "__THE_JDF__",
                            inprocessFile );
                } else {
                    f = new File( hf.getWaitDir(),
                            inprocessFile.getName() );
                    waiting = true;
                    inprocessFile = f;
                    run.AddRFilChange( "__THE_JDF__",
                            inprocessFile );
                }
                os = null;
                flo = null;
                // The updated document is written to f in either folder. A write lock is tried
                // only for the finished output file, and failing to get it is just logged.
                fos = new FileOutputStream( f );
                if ( bDone ) {
                    try {
                        flo = fos.getChannel().tryLock();
                    } catch ( Throwable t ) {
                    } finally {
                        if ( flo == null ) {
                            sLogger.warn( "lock for writing failed, nevertheless continuing for "
                                    + f );
                        }
                    }
                }
                try {
                    os = new BufferedOutputStream( fos );
                    jdfDoc.write2Stream( os,
                            0,
                            true );
                    os.flush();
                    os.close();
                    // For a waiting job the result is not set, so TRun.getResult stays null.
                    if ( !waiting ) {
                        run.SetResult( f );
                    }
                } catch ( Exception e ) {
                    // Nulling f makes the finally block truncate and delete the input instead of
                    // moving it.
                    f = null;
                    throw e;
                }
            } finally {
                // Only the write lock is released here; the stream was closed after writing.
                if ( flo != null ) {
                    try {
                        flo.release();
                    } catch ( Throwable t2 ) {
                    } finally {
                        fos = null;
                        flo = null;
                        os = null;
                    }
                }
            }
            ArrayList bstKeys = null;
            // A waiting job's current state now lives in the wait folder, so the input is emptied,
            // unlocked and deleted here.
            if ( waiting ) {
                try {
                    raf.setLength( 0 );
                    raf.close();
                    raf = null;
                    fl.release();
                    fl = null;
                } catch ( Throwable th ) {
                } finally {
                    fos = null;
                    os = null;
                }
                if ( inputFile != null ) {
                    inputFile.delete();
                    inputFile = null;
                }
                // Element 2 of the execution result is the set of wait-for keys, which are sorted
                // by prefix with the prefix stripped; keys with none of the three prefixes are
                // dropped.
                Set keys = ( Set ) al.get( 2 );
                bstKeys = new ArrayList( 1 + keys.size() );
                ArrayList polKeys = new ArrayList( 1 + keys.size() );
                ArrayList msgKeys = new ArrayList( 1 + keys.size() );
                Iterator i = keys.iterator();
                while ( i.hasNext() ) {
                    String key = ( String ) i.next();
                    // Example: "BST:abc" adds "abc", which ends up on the run under "BST:" and in
                    // the processed-file event.
                    if ( key.startsWith( "BST:" ) ) {
                        bstKeys.add( key.substring( "BST:"
                                         .length() ) );
                        sLogger.debug( "Async handling of <"
                                + inprocessFile + ">, waiting on "
                                + key );
                    } else {
                        // Example: "POL:5:x" adds "5:x"; only the first such key is passed to
                        // ParsePollId.
                        if ( key.startsWith( "POL:" ) ) {
                            polKeys.add( key.substring( "POL:"
                                             .length() ) );
                            sLogger.info( "Async handling of <"
                                    + inprocessFile + ">, waiting on "
                                    + key );
                        } else if ( key.startsWith( "MessageListener" ) ) {
                            msgKeys.add( key.substring( "MessageListener"
                                             .length() ) );
                            sLogger.info( "Async handling of <"
                                    + inprocessFile + ">, waiting on "
                                    + key );
                        }
                    }
                }
                // An empty list becomes null, so the processed-file event below gets null rather
                // than an empty list.
                if ( bstKeys.size() <= 0 ) {
                    bstKeys = null;
                } else {
                    run.AddExtInfo( "BST:",
                            bstKeys );
                }
                // Message-listener keys are fired to the event bus asynchronously together with
                // this run, and also kept on the run.
                if ( msgKeys.size() > 0 ) {
                    iFac.GetMiscEventBus().FireEventASyncMsgToHandle(
                            msgKeys,
                            run );
                    run.AddExtInfo( "MessageListener",
                            msgKeys );
                }
                if ( polKeys.size() > 0 ) {
                    ParsePollId( ( String ) polKeys.get( 0 ) );
                }
            } else {
                // A finished job fires subscription removal for this run instead.
                iFac.GetMiscEventBus().FireEventSubscriptionToRemove( run );
            }
            // Fired for both outcomes with the path the document was written to; bstKeys is null
            // for a finished job.
            iFac.GetMiscEventBus().FireEventProcessedFile(
                    inprocessFile,
                    waiting,
                    bstKeys );
            // The document is already written, so f is nulled and the finally block deletes the
            // input rather than moving it.
            f = null;
        } catch ( ParseException ee ) {
            // Parse failures are logged and their stack trace goes into the .err file. f is
            // non-null on this path, so the input itself is moved into the output folder.
            sLogger.debug( this,
                    ee );
            sLogger.error( "Processing failed for:"
                    + inprocessFile
                    + " : "
                    + ee.getMessage() );
            // errFile is nulled when writing it fails, so no pointer to a missing report is
            // logged.
            if ( errFile != null ) {
                PrintWriter pw = null;
                try {
                    pw = new PrintWriter( new FileOutputStream( errFile ) );
                    ee.printStackTrace( pw );
                    pw.flush();
                } catch ( Throwable t ) {
                    errFile = null;
                } finally {
                    try {
                        if ( pw != null )
                            pw.close();
                    } catch ( Throwable t ) {
                    }
                }
                if ( errFile != null )
                    sLogger.error( "Please consult for details:" + errFile );
            }
        } catch ( FileNotFoundException e ) {
            // Only debug-logged.
            sLogger.debug( "Problem processing "
                    + inputFile,
                    e );
        } catch ( Throwable t ) {
            // Any other failure is logged as an error, and the finally block then moves or deletes
            // the input depending on f.
            sLogger.error( "Problem processing "
                    + inputFile,
                    t );
        } finally {
            // Cleanup rule: a non-null f means the input goes into f's folder, and a null f means
            // the input is discarded. The file is truncated only when it is discarded.
            try {
                if ( raf != null ) {
                    // Truncating before close empties the file even if the delete below does not
                    // succeed.
                    if ( f == null )
                        raf.setLength( 0 );
                    raf.close();
                    raf = null;
                }
                if ( fl != null ) {
                    fl.release();
                    fl = null;
                }
            } catch ( Throwable th ) {
            } finally {
                fos = null;
                os = null;
            }
            if ( f != null ) {
                if ( inputFile != null ) {
                    // When DropInto reports failure, the input is copied to f; a non-null CopyFile
                    // result is the error text.
                    if ( inputFile.exists()
                            && !JDF_TUtl.DropInto( inputFile,
                                    f.getParentFile() ) ) {
                        String errMsg = BG_TUtils.CopyFile( inputFile,
                                f,
                                false );
                        if ( errMsg != null ) {
                            sLogger.info( "Copying "
                                    + inputFile + " to " + f + " failed." );
                            sLogger.info( " " + errMsg );
                        }
                        // The input is deleted after the copy attempt, whether the copy worked or
                        // not.
                        inputFile.delete();
                    }
                }
            } else {
                // Discard case: the input is deleted. inputFile is null when it was locked
                // elsewhere or already deleted on the waiting path.
                if ( inputFile != null ) {
                    inputFile.delete();
                }
            }
        }
        return run;
    }

    // ------------------------------------------------------------------------
    private void doExecute( JDFNode n ) {
        // Marks the node Completed and then sets every resource linked as output to Available; it
        // is called only from execute.
        n.setStatus( JDFNode.EnumNodeStatus.Completed );

        for ( Iterator i = n.getCreateResourceLinkPool().getInOutLinks(
                JDFResourceLink.EnumUsage.Output,
                false,
                null,
                null ).iterator(); i.hasNext(); ) {
            JDFResource e = ( JDFResource ) i.next();
            e.setResStatus( JDFResource.EnumResStatus.Available,
                    true );
        }

    }

    /**
     * Runs every product handler on the node under the shared monitor, with the same status gate
     * and license check as ExecuteProductNode, but without descending into child nodes.
     */
    private void doExecuteProductNode( JDFNode n,
            JDF_TFileContext context, boolean abort ) {

        sLogger.debug( "ExecuteProductNode ID="
                + n.getID() );

        synchronized ( sProdHandLock ) {
            // Only a product in Setup, Waiting, Ready or InProgress is handled; for example, a
            // Completed or Aborted product is skipped. compareTo returning 0 tests equality here.
            if ( !( JDFNode.EnumNodeStatus.Setup.compareTo( n.getStatus() ) == 0
                    || JDFNode.EnumNodeStatus.Waiting.compareTo( n.getStatus() ) == 0
                    || JDFNode.EnumNodeStatus.Ready.compareTo( n.getStatus() ) == 0 || JDFNode.EnumNodeStatus.InProgress
                    .compareTo( n.getStatus() ) == 0 ) ) {
                sLogger.debug( "ExecuteProductNode:due to node status, no processing" );
                return;
            }
            ArrayList prodHandlers = new ArrayList( 10 );

            // A fresh handler is made for each registered handler class on every call; a failure
            // in one handler is logged and the next one still runs.
            Iterator it = iFac.GetProductHandlers().iterator();
            while ( it.hasNext() ) {
                JDF_TMiscFactory.TProductHandler ph = ( JDF_TMiscFactory.TProductHandler ) it.next();
                try {
                    JDF_IProductHandler ip = iFac
                            .MakeProductHandler( ph.GetClass() );
                    // check for license
                    if ( iLicenseChecking && !ip.IsLicensed() ) {
                        ++sProdLicWarn;
                        if ( sProdLicWarn < 2 ) // warn only once
                        {
                            sLogger.warn( "No license for " + ph.GetClass() );
                        }
                        continue;
                    }
                    // Added before Handle or Abort is called, so PostHandle also runs for a
                    // handler whose Handle threw.
                    prodHandlers.add( ip );
                    ip.SetJobCreationParams( iJobCreationParams );
                    ip.SetPagesParams( iPagesParams );
                    if ( abort ) {
                        ip.Abort( n, context );
                    } else {
                        ip.Handle( n, context );
                    }
                } catch ( Throwable e ) {
                    sLogger.error( this, e );
                }
            }
            // PostHandle runs only after all handlers have handled the node, in the same order,
            // with each failure logged separately.
            it = prodHandlers.iterator();
            while ( it.hasNext() ) {
                try {
                    JDF_IProductHandler ip = ( JDF_IProductHandler ) it.next();
                    ip.PostHandle();
                } catch ( Throwable e ) {
                    sLogger.error( this, e );
                }
            }
        }

    }

    /**
     * @param rootJDF
     *            the root node of the tree to be executed
     */
    private void execute( JDFNode rootJDF ) {
        /*
         * basic idea: - Loop through rootJDF and build a list of all executable
         * nodes (leavesOfActivePath) -forall nodes in leavesOfActivePath: --mark
         * the node as completed --mark the output resources in resLinkPool as
         * available --go back up the node's predecessors (n.getPredecessors(false))
         * just as in doExecute and put all nodes that now have no incomplete
         * activities into leavesOfActivePath
         */

        ArrayList leavesOfActivePath = new ArrayList();
        // Seeds the first-in, first-out work list from the tree; nodes are then taken from the
        // front.
        addExecutableNodes( rootJDF,
                leavesOfActivePath );

        while ( !leavesOfActivePath.isEmpty() ) {
            JDFNode currentNode = ( JDFNode ) leavesOfActivePath.remove( 0 );
            doExecute( currentNode );

            JDFNode.EnumNodeStatus currentNodeStatus = currentNode.getStatus();
            // A completed node can make its predecessors executable, so each one is rechecked and
            // added if ready.
            if ( JDFNode.EnumNodeStatus.Completed.equals( currentNodeStatus ) ) {
                Iterator it = currentNode.getPredecessors( false,
                        true ).iterator();

                while ( it.hasNext() ) {
                    JDFNode parent_node = ( JDFNode ) it.next();
                    addExecutableNodes( parent_node,
                            leavesOfActivePath );
                }
            }

            // Each processed node queues its parent, so a parent can be queued once per child.
            // Re-running doExecute on it only sets the same statuses again.
            JDFNode parent = currentNode.getParentJDF();
            if ( parent != null )
                leavesOfActivePath.add( parent ); // ensure that parent node
            // is always executed

        }
    }

    /**
     * @return returns true if this node has not been executed so far and all
     *         incoming resources are executable
     */

    private boolean isReady( JDFNode node ) {

        VElement linkVec = null;

        linkVec = node.getResourceLinkPool().getPoolChildren( null,
                null,
                null );

        // Status of the node as a whole (null part map); only Waiting, Ready and InProgress can be
        // ready.
        JDFElement.EnumNodeStatus ps = node.getPartStatus( null,
                0 );

        if ( ps == JDFNode.EnumNodeStatus.Waiting
                || ps == JDFNode.EnumNodeStatus.Ready
                || ps == JDFNode.EnumNodeStatus.InProgress )
        {

            JDFNode.EnumType nt = node.getEnumType();
            // Group and product nodes are ready on status alone; any other node also needs every
            // non-null resource link to be executable, and an empty link pool counts as ready.
            if ( nt == JDFNode.EnumType.ProcessGroup
                    || nt == JDFNode.EnumType.Product )
                return true;

            for ( int i = 0; i < linkVec.size(); i++ ) {
                JDFResourceLink rl = ( JDFResourceLink ) linkVec.elementAt( i );

                if ( rl != null && !rl.isExecutable( null,
                        true ) ) {
                    return false;
                }
            }

            return true;

        }

        return false;

    }

    /**
     * @param currNode
     * @param exNodes
     */
    private void addExecutableNodes( JDFNode currNode,
            ArrayList<JDFNode> exNodes ) {
        /*
         * process group: descend into its children, or add the group itself if
         * it has none and is ready; product: add the product node if ready and
         * descend into its children; anything else: add it if ready
         */

        JDFNode.EnumType nodeType = JDFNode.EnumType.getEnum( currNode
                .getType() );
        if ( JDFNode.EnumType.ProcessGroup.equals( nodeType ) ) {
            VElement children = currNode.getChildElementVector( "JDF",
                    null,
                    null,
                    true,
                    0,
                    false );
            if ( children.size() > 0 ) {
                for ( int i = 0; i < children.size(); i++ ) {
                    JDFNode child = ( JDFNode ) children.elementAt( i );
                    addExecutableNodes( child,
                            exNodes );
                }
            } else {
                if ( isReady( currNode ) ) {
                    exNodes.add( currNode );
                }
            }
        } else {
            // A ready product is queued before its children, so the first-in, first-out loop in
            // execute handles it first.
            if ( JDFNode.EnumType.Product.equals( nodeType ) ) {
                if ( isReady( currNode ) ) {
                    exNodes.add( currNode );
                }
                VElement children = currNode.getChildElementVector(
                        "JDF",
                        null,
                        null,
                        true,
                        0,
                        false );
                for ( int i = 0; i < children.size(); i++ ) {
                    JDFNode child = ( JDFNode ) children.elementAt( i );
                    addExecutableNodes( child,
                            exNodes );
                }
            } else if ( isReady( currNode ) ) {
                exNodes.add( currNode );
            }
        }
    }

    /**
     * Runs one node by type and returns the four-element list described at the end. Handle reads
     * it for the root, and ExecuteChildren reads it for each child.
     */
    ArrayList ExecuteNode(
            JDFNode nAct, JDF_TFileContext context, boolean aAbort ) {
        sLogger.debug( "ExecuteNode ID=" + nAct.getID() + " Type "
                + nAct.getType() );

        String jobDescription = null;

        // The text of the first Comment named JobDescription is used; it is passed on only to
        // plain processes.
        int numchld = nAct.numChildElements( "Comment",
                null );
        for ( int i = 0; i < numchld; i++ ) {
            JDFComment comment = nAct.getComment( i );
            if ( comment != null ) {
                String cname = comment.getName();
                if ( cname != null
                        && cname.equals( "JobDescription" ) ) {
                    jobDescription = comment.getText();
                    break;
                }
            }
        }

        JDFNode.EnumType nt = JDFNode.EnumType.getEnum( nAct.getType() );
        ArrayList retval = null;
        if ( JDFNode.EnumType.Product.equals( nt ) ) {
            retval = ExecuteProductNode( nAct,
                    context,
                    aAbort );
        } else {
            if ( JDFNode.EnumType.ProcessGroup.equals( nt ) ) {
                retval = ExecuteProcessGroup( nAct,
                        context,
                        aAbort );
            } else {
                // A combined node builds its result list inline, starting with all zeros.
                if ( JDFNode.EnumType.Combined.equals( nt ) ) {
                    int bWIP = 0;
                    int bDone = 0;
                    HashSet keys = new HashSet();
                    int unsupported = 0;
                    retval = new ArrayList( 2 );
                    retval.add( new Integer( bWIP ) );
                    retval.add( new Integer( bDone ) );
                    retval.add( keys );
                    retval.add( new Integer( unsupported ) );
                    // The Types attribute is split into a token list that, with the category,
                    // picks the combined handler; an absent or empty attribute leaves the all-zero
                    // result.
                    String NTString = nAct
                            .getAttribute( "Types" );
                    if ( NTString != null && NTString.length() > 0 ) {
                        VString nodeTypeVector = new VString( NTString, null );
                        if ( nodeTypeVector.size() > 0 ) {
                            ArrayList nodeTypes = new ArrayList( nodeTypeVector
                                    .size() );
                            nodeTypes.addAll( nodeTypeVector );
                            try {
                                JDF_ICombinedProcessHandler ch = iFac
                                        .MakeCombinedProcessHandler(
                                                nAct.getCategory(),
                                                nodeTypes );
                                if ( ch != null ) {
                                    if ( ch.ReadyToExecute( nAct ) ) {
                                        if ( aAbort ) {
                                            ch.Handle( nAct,
                                                    context );
                                        } else {
                                            ch.Handle( nAct,
                                                    context );
                                        }
                                        // After handling, the node status decides the counts:
                                        // InProgress sets work-in-progress to 1 only when wait
                                        // keys come back, and Aborted or Completed sets done to 1.
                                        // An exception is logged and keeps whatever was set before
                                        // it.
                                        if ( nAct
                                                .getStatus()
                                                .equals(
                                                        JDFElement.EnumNodeStatus.InProgress ) ) {
                                            String fwk[] = ch.FindWaitForKey(
                                                    nAct,
                                                    new JDFAttributeMap() );
                                            if ( fwk != null ) {
                                                bWIP = 1;
                                                retval.set( 0,
                                                        new Integer( bWIP ) );
                                                for ( int i = 0; i < fwk.length; i++ ) {
                                                    keys.add( fwk[i] );
                                                }
                                            }
                                        }
                                        if ( nAct
                                                .getStatus()
                                                .equals(
                                                        JDFElement.EnumNodeStatus.Aborted ) ) {
                                            bDone = 1;
                                            retval.set( 1,
                                                    new Integer( bDone ) );
                                        }
                                        if ( nAct
                                                .getStatus()
                                                .equals(
                                                        JDFElement.EnumNodeStatus.Completed ) ) {
                                            bDone = 1;
                                            retval.set( 1,
                                                    new Integer( bDone ) );
                                        }
                                    }
                                } else {
                                    sLogger.debug( "No combined process for "
                                            + NTString );
                                }
                            } catch ( Throwable t ) {
                                sLogger.error( this,
                                        t );
                            }
                        }
                    }
                } else // any other process type
                {
                    // Every other node type is a single process and gets the job description found
                    // above.
                    retval = ExecuteProcess( nAct,
                            context,
                            jobDescription,
                            aAbort );
                }
            }
        }

        // The return value of this function is a list with 4 elements:
        // - retval[0] : work in progress indicator
        // - retval[1] : number of completed nodes
        // - retval[2] : set of wait for keys to continue
        // - retval[3] : 1 if unsupported, 0 otherwise

        return retval;
    }

    /**
     * Same handler pass as doExecuteProductNode, but the children are then always executed, even
     * when the status gate skipped the handlers. The children's combined result is what is
     * returned.
     */
    private ArrayList ExecuteProductNode( JDFNode n,
            JDF_TFileContext context, boolean abort ) {
        sLogger.debug( "ExecuteProductNode ID="
                + n.getID() );

        synchronized ( sProdHandLock ) {
            if ( !( JDFNode.EnumNodeStatus.Setup.compareTo( n.getStatus() ) == 0
                    || JDFNode.EnumNodeStatus.Waiting.compareTo( n.getStatus() ) == 0
                    || JDFNode.EnumNodeStatus.Ready.compareTo( n.getStatus() ) == 0 || JDFNode.EnumNodeStatus.InProgress
                    .compareTo( n.getStatus() ) == 0 ) ) {
                sLogger.debug( "ExecuteProductNode:due to node status, no processing" );
            } else {
                ArrayList prodHandlers = new ArrayList( 10 );

                Iterator it = iFac.GetProductHandlers().iterator();
                while ( it.hasNext() ) {
                    JDF_TMiscFactory.TProductHandler ph = ( JDF_TMiscFactory.TProductHandler ) it.next();
                    try {
                        JDF_IProductHandler ip = iFac.MakeProductHandler( ph
                                .GetClass() );
                        // check for license
                        if ( iLicenseChecking && !ip.IsLicensed() ) {
                            ++sProdLicWarn;
                            if ( sProdLicWarn < 2 ) // warn only once
                            {
                                sLogger.warn( "No license for " + ph.GetClass() );
                            }
                            continue;
                        }
                        prodHandlers.add( ip );
                        ip.SetJobCreationParams( iJobCreationParams );
                        ip.SetPagesParams( iPagesParams );
                        if ( abort ) {
                            ip.Abort( n, context );
                        } else {
                            ip.Handle( n, context );
                        }
                    } catch ( Throwable e ) {
                        sLogger.error( this, e );
                    }
                }
                it = prodHandlers.iterator();
                while ( it.hasNext() ) {
                    try {
                        JDF_IProductHandler ip = ( JDF_IProductHandler ) it.next();
                        ip.PostHandle();
                    } catch ( Throwable e ) {
                        sLogger.error( this, e );
                    }
                }
            }
        }
        return ExecuteChildren( n,
                context,
                abort );
    }

    private ArrayList ExecuteProcessGroup( JDFNode _nAct,
            JDF_TFileContext context, boolean _aAbort ) {
        sLogger.debug( "ExecuteProcessGroup ID="
                + _nAct.getID() );
        int bWIP = 0;
        int bDone = 0;
        HashSet keys = new HashSet();
        int unsupported = 0;
        ArrayList retval = new ArrayList( 4 );
        retval.add( new Integer( bWIP ) );
        retval.add( new Integer( bDone ) );
        retval.add( keys );
        retval.add( new Integer( unsupported ) );
        // A group with child JDF nodes is executed through its children; only a leaf group goes to
        // a gray-box handler chosen by category and types.
        VElement vChildren = _nAct.getvJDFNode( "",
                JDFNode.EnumActivation.Unknown,
                true );
        if ( vChildren != null && vChildren.size() > 0 ) {
            retval = ExecuteChildren( _nAct,
                    context,
                    _aAbort );
        } else {
            VString vNodeTypesVString = _nAct.getTypes();
            if ( vNodeTypesVString != null && !vNodeTypesVString.isEmpty() ) {
                ArrayList vNodeTypes = new ArrayList( vNodeTypesVString.size() );
                vNodeTypes.addAll( vNodeTypesVString );
                JDF_IGrayBoxHandler gb;
                try {
                    gb = iFac.MakeGrayBoxHandler( _nAct.getCategory(),
                            vNodeTypes );

                    // A null handler or a handler not ready leaves the all-zero result, which
                    // ExecuteChildren treats as pending.
                    if ( gb != null ) {
                        if ( gb.ReadyToExecute( _nAct ) ) {
                            if ( _aAbort ) {
                                gb.Abort( _nAct,
                                        context );
                            } else {
                                gb.Handle( _nAct,
                                        context );
                            }
                            // Counts follow the node status after handling: InProgress with wait
                            // keys gives work-in-progress 1, and Aborted or Completed gives done
                            // 1.
                            if ( _nAct.getStatus().equals(
                                    JDFElement.EnumNodeStatus.InProgress ) ) {
                                String fwk[] = gb.FindWaitForKey( _nAct,
                                        new JDFAttributeMap() );
                                if ( fwk != null ) {
                                    bWIP = 1;
                                    retval.set( 0,
                                            new Integer( bWIP ) );
                                    for ( int i = 0; i < fwk.length; i++ ) {
                                        keys.add( fwk[i] );
                                    }
                                }
                            }
                            if ( _nAct.getStatus().equals(
                                    JDFElement.EnumNodeStatus.Aborted ) ) {
                                bDone = 1;
                                retval.set( 1,
                                        new Integer( bDone ) );
                            }
                            if ( _nAct.getStatus().equals(
                                    JDFElement.EnumNodeStatus.Completed ) ) {
                                bDone = 1;
                                retval.set( 1,
                                        new Integer( bDone ) );
                            }
                            // If the handler leaves the group Waiting, the children's result
                            // replaces the list built so far.
                            if ( _nAct.getStatus().equals(
                                    JDFElement.EnumNodeStatus.Waiting ) ) {
                                retval = ExecuteChildren( _nAct,
                                        context,
                                        _aAbort );
                            }
                        } else {
                            sLogger.debug( "GrayBox not ready." );
                        }
                    } else {
                        sLogger.debug( "No GrayBox for "
                                + StringUtil.setvString( vNodeTypesVString,
                                        " ",
                                        null,
                                        null ) );
                    }
                } catch ( Throwable t ) {
                    sLogger.error( this,
                            t );
                }
            } else {
                // A leaf group without types is reported as unsupported.
                unsupported += 1;
                retval.set( 3,
                        new Integer( unsupported ) );
            }
        }
        return retval;
    }

    private ArrayList ExecuteProcess( JDFNode _nAct,
            JDF_TFileContext context, String _jobDescription, boolean _aAbort ) {
        sLogger.debug( "ExecuteProcess ID="
                + _nAct.getID() );
        int bWIP = 0, bDone = 0, unsupported = 0;
        ArrayList retval = new ArrayList( 4 );
        retval.add( new Integer( bWIP ) );
        retval.add( new Integer( bDone ) );
        HashSet keys = new HashSet();
        retval.add( keys );
        retval.add( new Integer( unsupported ) );
        // No process for this node type means unsupported: the list is returned with element 3 set
        // to 1 and all else zero.
        JDFPProcess p = iFac.MakeProcess( _nAct );
        if ( p == null ) {
            sLogger.debug( "Node " + _nAct.getType() + " is not supported" );
            unsupported = 1;
            retval.set( 3,
                    new Integer( unsupported ) );
            return retval;
        }
        sLogger.debug( "ExecuteProcess "
                + p.getClass().getName() );
        // A process not ready to execute returns all zeros, so the parent treats the node as
        // pending rather than done or unsupported.
        if ( p.ReadyToExecute() ) {
            if ( _jobDescription != null )
                p.iJobDescription = _jobDescription;
            if ( _aAbort ) {
                p.Abort( _nAct,
                        context );
            } else {
                p.Handle( _nAct,
                        context );
            }
            // InProgress counts as work in progress even when no wait keys are returned; any other
            // resulting status counts as one done node.
            if ( JDFElement.EnumNodeStatus.InProgress.equals( _nAct.getStatus() ) ) {
                bWIP = 1;
                retval.set( 0,
                        new Integer( bWIP ) );
                String fwk[] = p.FindWaitForKey( _nAct,
                        new JDFAttributeMap() );
                if ( fwk != null ) {
                    for ( int i = 0; i < fwk.length; i++ ) {
                        keys.add( fwk[i] );
                    }
                }
            } else {
                bDone = 1;
                retval.set( 1,
                        new Integer( bDone ) );
            }
        } else {
            sLogger.debug( "ExecuteProcess: "
                    + _nAct.getType()
                    + " is not ready to execute" );
        }

        return retval;
    }

    /**
     * Runs the direct JDF children in repeated passes and then derives the parent's status from
     * theirs. The return value uses the same four-element layout as ExecuteNode.
     */
    private ArrayList ExecuteChildren( JDFNode _nAct,
            JDF_TFileContext context, boolean _aAbort ) {
        // iterate over children
        int bWIP = 0;
        int bDone = 0;
        HashSet keys = new HashSet();
        int nTotal;
        int nUnsupported;

        VElement vChildren = _nAct.getChildElementVector( "JDF",
                null,
                null,
                true,
                0,
                false );
        // Another pass runs while the last pass finished something yet some children are still
        // neither Aborted, Completed, InProgress nor unsupported. Example with three children: A
        // completes, B is not ready and C is unsupported, giving nDone 1 and 1+1 < 3, so another
        // pass runs. Once B is also Completed or InProgress, 2+1 = 3 ends the loop.
        for ( ;; )
        {
            int nDone = 0;
            nTotal = 0;
            nUnsupported = 0;

            for ( int i = 0; i < vChildren.size(); i++ ) {
                JDFNode theChild = ( JDFNode ) vChildren.elementAt( i );
                ArrayList chld = ExecuteNode( theChild,
                        context,
                        _aAbort );
                JDFElement.EnumNodeStatus cs = theChild.getStatus();

                if ( cs.equals( JDFElement.EnumNodeStatus.Aborted )
                        || cs.equals( JDFElement.EnumNodeStatus.Completed )
                        || cs.equals( JDFElement.EnumNodeStatus.InProgress ) ) {
                    ++nTotal;
                } else {
                    // The unsupported flag is counted only for children left in some other status.
                    nUnsupported += ( ( Integer ) chld.get( 3 ) ).intValue();
                }

                nDone += ( ( Integer ) chld.get( 1 ) ).intValue();
                HashSet addKeys = ( HashSet ) chld.get( 2 );
                // Work in progress grows by the number of new distinct keys, not by the number of
                // children: two children waiting on the same key add 1, and an InProgress child
                // with no keys adds 0.
                int lkey = keys.size();
                keys.addAll( addKeys );
                bWIP += keys.size() - lkey;
            }
            // The done count accumulates over all passes.
            bDone += nDone;

            // run the children again while some got done and others are still pending
            if ( nDone > 0 && nTotal + nUnsupported < vChildren.size() ) {
                continue;
            }

            break;
        }

        boolean cuAll = true;
        boolean anyAborted = false;
        // now state of subnodes is changed -> check all of them and
        // update state
        for ( int i = 0; i < vChildren.size(); i++ ) {
            JDFElement.EnumNodeStatus st = ( ( JDFNode ) vChildren.elementAt( i ) )
                    .getStatus();
            if (!JDFElement.EnumNodeStatus.Completed.equals( st )) cuAll = false;
            if (JDFElement.EnumNodeStatus.Aborted.equals( st )) anyAborted = true;
        }
        // A parent with no children keeps its status. Otherwise it becomes Completed only when
        // every child is Completed, and otherwise keeps its status unless the abort case applies.
        if ( vChildren.size() > 0 ) {
            if ( anyAborted && nUnsupported <= 0 ) // if unsupported, wait for it
            {
                _nAct.setStatus( JDFElement.EnumNodeStatus.Aborted );
            } else if ( cuAll ) {
                _nAct.setStatus( JDFElement.EnumNodeStatus.Completed );
            }
        }
        ArrayList retval = new ArrayList( 4 );
        retval.add( new Integer( bWIP ) );
        retval.add( new Integer( bDone ) );
        retval.add( keys );
        // The parent is flagged unsupported only when every child is accounted for and at least
        // one is unsupported; for example, one completed child and one unsupported child out of
        // two gives 1.
        if ( ( nTotal + nUnsupported ) == vChildren.size() && nUnsupported > 0 ) {
            retval.add( new Integer( 1 ) );
        } else {
            retval.add( new Integer( 0 ) );
        }
        return retval;
    }

    /**
     * Outcome of one Handle call, read by the caller and passed along with event-bus events.
     */
    public static class TRun {

        /**
         * Handle sets either this or iHF, never both.
         */
        private String iQEId = null;
        private HF_TFolder iHF = null;
        /**
         * Null when the input was locked elsewhere or the job is waiting; otherwise the output
         * file or the .err file.
         */
        private File iResult = null;
        private JDF_TRFil[] iRelatedFiles = null;
        /**
         * Created on first use; holds JDF_TRFil entries pairing a content id with its new
         * location.
         */
        private ArrayList iChangedRelatedFiles = null;
        /**
         * Created on first use; Handle stores the "BST:" and "MessageListener" key lists here.
         * Hashtable rejects null keys and values.
         */
        private Hashtable iExtInfo = null;

        TRun(
                ) {
        }

        public String getQEId(
                ) {

            return iQEId;
        }

        public File getResult(
                ) {

            return iResult;
        }

        HF_TFolder getHFolder() {
            return iHF;
        }

        void SetResult( File result ) {
            this.iResult = result;
        }

        void SetQEId( String qeId ) {
            iQEId = qeId;
        }

        void SetHFolder( HF_TFolder hf ) {
            iHF = hf;
        }

        void SetRelatedFiles( JDF_TRFil[] relatedFiles ) {
            iRelatedFiles = relatedFiles;
        }

        /**
         * Several entries can share a content id; GetJDFFile uses the first one with
         * "__THE_JDF__".
         */
        void AddRFilChange(
                String cid, File file ) {
            if ( iChangedRelatedFiles == null ) {
                iChangedRelatedFiles = new ArrayList( 5 );
            }
            iChangedRelatedFiles.add( new JDF_TRFil( cid, file ) );
        }

        /**
         * Looks first in the changed files for "__THE_JDF__", then in the original related files,
         * then falls back to the first related file. Because Handle records "__THE_JDF__" after
         * execution, this normally gives the output or wait-folder path.
         */
        public File GetJDFFile(
                ) {
            File jf = null;
            if ( iChangedRelatedFiles != null ) {
                Iterator i = iChangedRelatedFiles.iterator();
                while ( i.hasNext() && jf == null ) {
                    JDF_TRFil rf = ( JDF_TRFil ) i.next();
                    if ( "__THE_JDF__"
                            .equals( rf.getCID() ) ) {
                        jf = rf.getFile();
                    }
                }
            }
            // iRelatedFiles must be non-null here; this point is reached whenever no changed entry
            // matched.
            if ( jf == null ) {
                for ( int i = 0; jf == null && i < iRelatedFiles.length; i++ ) {
                    if ( "__THE_JDF__"
                            .equals( iRelatedFiles[i].getCID() ) ) {
                        jf = iRelatedFiles[i].getFile();
                    }
                }
            }
            if ( jf == null && iRelatedFiles.length > 0 ) {
                jf = iRelatedFiles[0].getFile();
            }
            return jf;
        }

        /**
         * Null when no extra info was ever added or the key is absent.
         */
        public Object GetExtInfo( String key ) {
            return iExtInfo != null ? iExtInfo.get( key ) : null;
        }

        void AddExtInfo( String key, Object val ) {
            if ( iExtInfo == null ) {
                iExtInfo = new Hashtable( 4 );
            }
            iExtInfo.put( key, val );
        }
    }

    /**
     * Unchecked failure for parse problems that have an .err report; Handle catches it before the
     * general handlers.
     */
    private static class ParseException extends RuntimeException {

        ParseException( String msg, Throwable t ) {
            super( msg, t );
        }

        ParseException( String msg ) {
            super( msg );
        }
    }

    /**
     * Parses the file named by the first argument and runs execute over its tree. Execute only
     * changes node and resource statuses and never touches the factory, so a null factory works;
     * the result is not written back.
     */
    public static void main( String[] args ) {
        try {
            String filename = args[0];
            // create a processor
            JDFProcessor ap = new JDFProcessor( null );
            // connect an inputstream...
            FileInputStream fis = new FileInputStream( filename
                    );
            JDFParser parser = new JDFParser();
            JDFDoc doc = parser.parseStream( fis );

            // process the file
            ap.execute( doc.getJDFRoot() );
        } catch ( Exception e ) {
            e.printStackTrace();
        }
    }

    /*
     * @return the timeout for polling in milliseconds
     */
    private static long ParsePollId( String pollId ) {
        // The part before the first colon gives minutes, and the result is in milliseconds.
        // Example: "5:x" gives 5 × 60000 = 300000.
        long nTime = 10; // minutes
        try {
            int timeSeparator = pollId.indexOf( ':' );
            // No colon, a colon at index 0 or a non-numeric prefix keeps the default of 10, that
            // is, 600000; parseLong throws before assigning, so nTime is unchanged.
            if ( timeSeparator > 0 ) {
                nTime = Long.parseLong( pollId
                        .substring( 0,
                                timeSeparator ) );
            }
        } catch ( Throwable t ) {
        }
        nTime *= ( 60 * 1000 ); // milliseconds
        return nTime;
    }

    /**
     * Both this and the reverse below go through the global JMF controller's subscription handler
     * and differ only in the boolean flag.
     */
    private static void ExtractNodeInfoSubscriptions(
            JDFNode n ) {
        JMF_TController mc = ( JMF_TController ) JDF_TFW.GetInstance()
                .GetJMFController();
        mc.GetSubscrHandler().DoExtractNodeInfoSubscriptions( n,
                true );
    }

    private static void UnExtractNodeInfoSubscriptions(
            JDFNode n ) {
        JMF_TController mc = ( JMF_TController ) JDF_TFW.GetInstance()
                .GetJMFController();
        mc.GetSubscrHandler().DoExtractNodeInfoSubscriptions( n,
                false );
    }

    /**
     * Records the throwable as an Error notification with timestamp, agent name and version in the
     * node's audit pool. Any failure while doing so is ignored, so Handle carries on with its
     * wipCount of -1.
     */
    private void LogExceptionInNode(
            JDFNode n, Throwable t ) {
        try {
            JDFAuditPool ap = n.getAuditPool();
            if ( ap == null ) {
                // The audit pool is created when the node has none, so the notification always has
                // a place.
                ap = n.appendAuditPool();
            }
            JDFNotification _notif = ap.addNotification(
                    JDFNotification.EnumClass.Error, // extensible enum
                    null, // elementName
                    new VJDFAttributeMap() ); // vMap
            _notif.setTimeStamp( new JDFDate() );
            _notif.setAgentName( iFac.GetMiscInfoProvider().GetAgentName() );
            _notif.setAgentVersion( iFac.GetMiscInfoProvider()
                    .GetAgentVersion() );

            JDFComment comment = _notif.appendComment();
            // The throwable's text goes into a comment on the notification, if one could be
            // appended.
            String msgInfo = JDF_TUtl.getThrowableInformation( t );
            if ( comment != null ) {
                comment.appendText( msgInfo );
            }
        } catch ( Throwable _aT ) {
        }
    }
}
