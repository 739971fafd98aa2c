// Stand-in for the outside workflow-server product: a byte buffer stream whose buffer can be read without copying.
package com.ralletor.bg.core.server.bgmware;

import java.io.ByteArrayOutputStream;

public class BGM_TByteArrayOutputStream extends ByteArrayOutputStream
{
	public BGM_TByteArrayOutputStream(int aSize)
	{
		super(aSize);
	}

	/**
	 * The internal buffer itself; only its first size() bytes are written data.
	 */
	public byte[] GetBuf()
	{
		return buf;
	}
}
