/*
 * Tracks one incoming hot-folder file through its processing. setRAF sniffs the content type, then
 * either unpacks a MIME or ZIP package into a temp directory and registers the parts as related
 * files, or takes the file itself as the JDF. The first related part whose name ends in .jdf, in
 * any case, becomes the JDF file, and lookups by name or CID later map references from the JDF to
 * those parts. CleanUp removes what was registered as temporary and FreeRAF releases the open file
 * and cached stream, so callers call setRAF first and both cleanups when done.
 */
package com.dorviza.jdf.core;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.log4j.Logger;

public final class JDF_TFileContext
{

	private static Logger sLogger					= Logger.getLogger( JDF_TFW.class );

	private static final String sSepProto     = "://";
	public static final String sFileProto     = "file";
	public static final String sCIDProto      = "cid:";
	private static final String[] sMPRelatedExt  = new String[]{".jdf", ".data"};

	static		final		String	sTypeXML		=	"XML";
	static		final		String	sTypeMIME		=	"MIME";
	static		final		String	sTypeZIP		=	"ZIP";
	static		final		String	sTypeUnknown	=	"DATA";

	private File iIncomingFile;
	private File iJDFFile;
	private HF_TFolder iHF;
	private String      iQEId;
	private String		iGuessedType				= sTypeUnknown;
	private RandomAccessFile iRAF;
	/**
	 * 100*1024 = 102,400 bytes; files shorter than this are held wholly in iContents.
	 */
	private int iMaxMemFileSize		= 100*1024;
	private byte[] iContents;
	private InputStream iJDFInputStream;
	private ArrayList		iRelatedFiles;
	private ArrayList		iTempFiles;
	private ArrayList		iTempDirsWhenEmpty;
	private Object		iTrigger;
	private File		iTempDirToUse;

	public JDF_TFileContext(final File f, final HF_TFolder h)
	{
		iIncomingFile = f;
		iHF = h;
	}

	public void setQEId(String s)
	{
		iQEId = s;
	}

	public String getQEId()
	{
		return iQEId;
	}

	public File getIncomingFile()
	{
		return iIncomingFile;
	}

	public File getJDFFile()
	{
		return iJDFFile!=null ? iJDFFile : iIncomingFile;
	}

	public HF_TFolder getHotFolder()
	{
		return iHF;
	}

	public void SetTrigger				(final Object o)	{iTrigger=o;}
	void	SetTempDirToUse				(final File f)		{iTempDirToUse=f;}
	public Object GetTrigger			()					{return iTrigger;}
	/**
	 * Opens the stream once and caches it until FreeRAF. It prefers the chosen JDF file, then the
	 * first related file ending in .jdf in any case, and returns null when neither exists.
	 */
	public InputStream getJDFInputStream() throws IOException
	{
		if(iJDFInputStream == null)
		{
			if(iJDFFile != null)
				iJDFInputStream = new FileInputStream(iJDFFile);
			else if (iRelatedFiles != null)
			{
				for (Iterator iter = iRelatedFiles.iterator(); iter.hasNext() && iJDFInputStream==null;) {
					JDF_TRFil rFil = (JDF_TRFil)iter.next();
					if(rFil.getFile().getName().toUpperCase().endsWith(".JDF")) {
						iJDFInputStream = new FileInputStream(rFil.getFile());
					}
				}
			}
		}
		
		return iJDFInputStream;
	}

	/**
	 * Needs setRAF first: with no in-memory copy it rewinds the open file and reads through its
	 * descriptor, so reading moves the file's shared position.
	 */
	InputStream	getInputStream() throws IOException
	{
		InputStream i = null;
		if(iContents != null)
		{
			i=new ByteArrayInputStream(iContents);
		}
		else
		{
			iRAF.seek(0);
			i=new FileInputStream(iRAF.getFD());
		}
		return i;
	}

	void	RegisterTempFile			(final File f)
	{
		if(iTempFiles == null)
			iTempFiles = new ArrayList(10);
		iTempFiles.add(f);
	}



	void	RegisterTempDirWhenEmpty	(final File f)
	{
		if(iTempDirsWhenEmpty == null)
			iTempDirsWhenEmpty = new ArrayList(10);
		iTempDirsWhenEmpty.add(f);
	}


	/**
	 * Files are deleted before directories so the unpack folders can be empty when DeleteEmptyDirs
	 * checks them; delete results are not checked.
	 */
	void	CleanUp						()
	{
		File f;
		if(iTempFiles != null)
			for(Iterator it = iTempFiles.iterator(); it.hasNext(); )
			{
				f = (File)it.next();
				f.delete();
			}
		if(iTempDirsWhenEmpty != null)
			for(Iterator it = iTempDirsWhenEmpty.iterator(); it.hasNext(); )
			{
				f = (File)it.next();
				JDF_TUtl.DeleteEmptyDirs(f);
			}
	}
	
	/**
	 * The first registered .jdf part becomes the JDF file and is also registered for deletion by
	 * CleanUp.
	 */
	public JDF_TRFil RegisterRelatedFile(final File f, final String origNm)
	{
		JDF_TRFil rFil = null;
		if(iRelatedFiles == null)
			iRelatedFiles = new ArrayList(10);
		sLogger.debug("Registering RelatedFile:"+f);
		rFil = new JDF_TRFil(origNm, f);
		iRelatedFiles.add(rFil);
		
		if(iJDFFile == null && f.getName().toUpperCase().endsWith(".JDF")) {
			iJDFFile = f;
			RegisterTempFile(iJDFFile);
		}
		return rFil;
	}

	public ArrayList getRelatedFiles	()	{return iRelatedFiles;}
	
	/**
	 * The entries are clones, so callers can change them without affecting the registered ones.
	 */
	public JDF_TRFil[] getCopyRelatedFiles	()	{
		ArrayList src = iRelatedFiles;
		if(src == null) {
			src = new ArrayList(1);
			// without related files, the JDF itself is the only entry, under a fixed name
			src.add(new JDF_TRFil("__THE_JDF__", getJDFFile()));
		}
		JDF_TRFil[] result = new JDF_TRFil[src.size()];
		int delta = 0;
		for(Iterator it = src.iterator(); it.hasNext();) {
			result[delta++] = (JDF_TRFil)((JDF_TRFil)it.next()).clone();
		}
		return result;
	}

	/**
	 * Returns the file of the first related entry whose CID equals the given one, or null.
	 */
	public File getRelatedFileByCID	(final String cid)
	{
		File r = null;
		if(iRelatedFiles != null)
			for (Iterator iter = iRelatedFiles.iterator(); iter.hasNext() && r==null;) {
				JDF_TRFil rFil = (JDF_TRFil)iter.next();
				if(cid.equals(rFil.getCID()))
					r = rFil.getFile();
			}
		return r;
	}


	JDF_TRFil getRFilByName			(final String fileName)
	{
		String n = fileName;
		try
		{
			// For example, "my%20job.jdf" becomes "my job.jdf"; if decoding fails, the raw name is
			// used.
			n = URLDecoder.decode(fileName, "UTF-8");   // filenames may contain URL-encoded special characters
		}
		catch(Throwable e)
		{
			e.printStackTrace();
		}
		JDF_TRFil r = null;
		if(iRelatedFiles != null)
			for (Iterator iter = iRelatedFiles.iterator(); iter.hasNext() && r == null;) {
				JDF_TRFil rFil = (JDF_TRFil)iter.next();
				if(Matches(n, rFil.getFile()))
					r = rFil;
			}
		return r;
	}

	public File getRelatedFileByName	(final String fileName)
	{
		JDF_TRFil r = getRFilByName(fileName);
		return r!=null? r.getFile() : null;
	}

	/**
	 * Falls back to "job.jdf" only when there is neither a JDF nor an incoming file; otherwise the
	 * original name recorded for the matching related entry wins over the file's own name.
	 */
	public String CalcOrigJDFName	()
	{
		String nam = null;
		File jdf = getJDFFile();
		if(jdf == null)
			nam = "job.jdf";
		else
		{
			nam = jdf.getName();
			JDF_TRFil rFil = getRFilByName(jdf.getName());

			if(rFil != null)
				if(rFil.getOrigNam() != null)
					nam = rFil.getOrigNam();
		}
		return nam;
	}

	// TODO: when to allow directory traversing??????? Now always
	private static boolean Matches(String subDir, final File f)
	{
		// Compares path segments from the end: "a/b/job.jdf" matches a file named job.jdf whose
		// parent is b and grandparent is a. Any exception, such as running out of parent folders,
		// yields false.
		boolean b = false;
		int last = subDir.lastIndexOf('/');
		try
		{
			if(last < 0)
			{
				if(subDir.equals(f.getName()))
					b = true;
			}
			else
			{
				if(subDir.substring(last+1).equals(f.getName()))
				{
					subDir = subDir.substring(0, last);
					b = Matches(subDir, f.getParentFile());
				}
			}
		}
		catch(Throwable thr)
		{
			// DOING NOTHING
		}
		return b;
	}

	/**
	 * Drops the in-memory copy and closes the cached JDF stream and the file, ignoring close
	 * errors; the fields are nulled, so repeated calls do nothing more.
	 */
	public void FreeRAF()
	{
		iContents = null;
		
		if(iJDFInputStream != null) {
			try {
				iJDFInputStream.close();
			} catch (Throwable t) {}
		}
		
		if(iRAF != null)
		{
			try {iRAF.close();} catch (Throwable t){}
		}
		iJDFInputStream = null;
		iRAF            = null;
	}


	/**
	 * Keeps the JDF input stream by default.
	 */
	void		setRAF			(final RandomAccessFile r) 	throws FileNotFoundException, Exception {setRAF(r, true);}
	
	void		setRAF			(final RandomAccessFile r, boolean aKeepInputStream) throws FileNotFoundException, Exception
	{
		if(r == null)
			FreeRAF();
		else
		{
			iRAF = r;
			byte[] buf;
			// An empty file throws before any type sniffing.
			int len = (int)iRAF.length();
			if(len<=0)
				throw new FileNotFoundException("Empty");
				
			if(len<iMaxMemFileSize)
			{
				iContents = new byte[len];
				iRAF.seek(0);
				iRAF.readFully(iContents);
			}
			buf = iContents;
			if(buf == null)
			{
				// Larger files are classified from a sample of at most 400 bytes; for example, a
				// 200,000-byte file is judged by its first 400.
				int sz = len>400     ? 400: len;
				buf = new byte[sz];
				iRAF.seek(0);
				iRAF.readFully(buf);
			}
			CalcFileType(buf);

		
			if(IsMIME())
			{
				// A temp dir set earlier through SetTempDirToUse takes precedence; otherwise one
				// is derived from the incoming file name, or from "mime" when there is none. It is
				// registered so it is removed once empty.
				File tempDir = iTempDirToUse!=null ? iTempDirToUse : JDF_TFW.GetInstance().GetTempDir((iIncomingFile!=null?iIncomingFile.getName():"mime"));
				RegisterTempDirWhenEmpty(tempDir);
				JDF_TMimeHandler mime = new JDF_TMimeHandler();

				mime.SetUnPackDir(tempDir);
				// Passes the .jdf and .data extensions to the parser along with the content.
				Object[] relFils = mime.Parse(this.getInputStream(), sMPRelatedExt);
				if(relFils != null){
					RegisterRelatedFiles(relFils);
				}
				else
				{
					sLogger.error("parsed as MIME, but no mime-parts found in "+iIncomingFile);
				}
			}
			else
			{
				if(IsZIP()) {
					File tempDir = iTempDirToUse!=null ? iTempDirToUse : JDF_TFW.GetInstance().GetTempDir((iIncomingFile!=null?iIncomingFile.getName():"zip"));
					RegisterTempDirWhenEmpty(tempDir);
					JDF_TZipHandler zip = new JDF_TZipHandler();
					zip.SetUnPackDir(tempDir);
					Object[] relFils = zip.Handle(this.getInputStream());
					if(relFils != null){
						RegisterRelatedFiles(relFils);						
					}
					else
					{
						sLogger.error("parsed as ZIP, but no parts found in "+iIncomingFile);
					}				
				}
				else
				{
					// XML or unrecognised content is taken as the JDF itself, and its stream is
					// kept only when requested.
					iJDFFile = iIncomingFile;
					if(aKeepInputStream)
						iJDFInputStream = getInputStream();
				}
			}
		}
	}


    /**
     * Each entry is a two-element array holding the unpacked File and then a string stored as its
     * original name.
     */
    private void RegisterRelatedFiles(final Object[] iiFile2cids) {
        for(int j=0; j<iiFile2cids.length; j++)
        {
            Object[] fileNcid  = (Object[])iiFile2cids[j];
            this.RegisterRelatedFile((File)fileNcid[0], (String)fileNcid[1]);
        }
    }

    private void	setGuessedType			(final String type)			{iGuessedType=type;}
	private String	getGuessedType			()							{return iGuessedType;}
	private boolean IsMIME					()							{return sTypeMIME.equals(getGuessedType());}
	private boolean IsZIP					()							{return sTypeZIP.equals(getGuessedType());}
	boolean			IsXML					()							{return sTypeXML.equals(getGuessedType());}
	/**
	 * Decodes the sample as UTF-8 and leaves the type unchanged when nothing matches; MIME is also
	 * recognised when a later line starts with "MIME". The ZIP test checks the two bytes after
	 * "PK"; on a buffer too short for that test, the exception is swallowed and the type stays as
	 * it was.
	 */
	private void CalcFileType(final byte[] data)
	{
		String s = null;
		try
		{
			s = new String(data, "UTF-8");
			if(s.startsWith("<?xml"))
				setGuessedType(sTypeXML);
			else if (s.startsWith("MIME"))
				setGuessedType(sTypeMIME);
			else if (s.indexOf("\nMIME")>0)
				setGuessedType(sTypeMIME);
			else if (s.startsWith("PK") && data[2]==3 && data[3]==4)
				setGuessedType(sTypeZIP);
		}
		catch (Throwable e)
		{
			// cannot make string of content
		}

	}


	public static String CalcProtocol(final String Url)
	{
		String sProtocol = null;
		if(Url.startsWith(sCIDProto))
			sProtocol = sCIDProto;
		else
		{
			int i = Url.indexOf(sSepProto);
			if(i>0)
				sProtocol = Url.substring(0, i);
		}
		return sProtocol;
	}
}
