package com.dorviza.jdf.core;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

//------------------------------------------------------------------------------------------------------------------------------

final class JDF_TZipHandler
	{
	/**
	 * If null, entries are resolved relative to the working directory and the containment check
	 * below is skipped.
	 */
	private File iUnPackDir;	  // dir to unpack into

	// ----------------------------------------------------------------------------------------------------------------------------

	  void SetUnPackDir(File aUnPackDir)
		{
		iUnPackDir = aUnPackDir;
		}

	// ----------------------------------------------------------------------------------------------------------------------------

	private File GetUnPackDir()
		{
		return iUnPackDir;
		}

	// ----------------------------------------------------------------------------------------------------------------------------

	/**
	 * represents a zip as a list of files (unzipped)
	 * @param aInput				a (compressed) input stream 
	 * @return 						array [] of { File, zip entry name } pairs
	 */
	
	Object[] Handle(InputStream aInput) throws Exception
		{
		ArrayList al = new ArrayList(20);	// list of all files generated
		ZipEntry ze;
		File f;
		BufferedOutputStream out;
		FileOutputStream fos;
		byte bb[] = new byte[4096];
		int read, le;
		File fp = GetUnPackDir();

		ZipInputStream zi = new ZipInputStream(aInput);
		while (true)
			{
			ze = zi.getNextEntry();
			if (ze == null)
				break;

			// create the output file
			f = new File(fp, ze.getName());

			// skip entries that would end up outside the unpack dir
			if (fp != null && !f.getCanonicalPath().startsWith(fp.getCanonicalPath() + File.separator))
				continue;

			if (ze.isDirectory())
				{
				// just create a dir
				if (!f.exists() || !f.isDirectory())
					f.mkdirs();
				}
			else
				{
				// create the parent dir (if needed)
				if (!f.getParentFile().exists())
					f.getParentFile().mkdirs();
				// read the file
				fos = new FileOutputStream(f);
				out = new BufferedOutputStream(fos);
				// Size is -1 when the entry header does not state it, which takes the byte-wise
				// path below.
				le = (int) ze.getSize();
				if (le >= 0)
					{
					read = 0;
					// Reads at most the remaining byte count per call, capped at the 4096-byte
					// buffer; e.g. 10000 bytes takes reads of 4096, 4096 and 1808.
					while (read < le)
						{
						int rr = le - read;
						rr = zi.read(bb, 0, rr > bb.length ? bb.length : rr);
						if (rr < 0)
							throw new IOException("Unexpected EOF");
						read += rr;
						out.write(bb, 0, rr);
						}
					}
				else
					{
					read = zi.read();
					while (read >= 0)
						{
						out.write(read);
						read = zi.read();
						}
					}
				out.flush();
				out.close();
				out = null;
				fos.close();
				fos = null;

				// make file list entry
				al.add(new Object[]{ f, ze.getName()}); // we also give back the zip entry name
				}
			}
		Object o[] = new Object[al.size()];	  // return as array
		al.toArray(o);
		return o;
		}

	// ------------------------------------------------------------------------------------------------------------------------------

	}
