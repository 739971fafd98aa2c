package com.dorviza.jdf.clt;

import com.dorviza.jdf.core.JDF_TUtl;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Iterator;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

import org.cip4.jdflib.core.JDFDoc;
import org.cip4.jdflib.core.JDFParser;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Packs a JMF, JDF documents and data files into a MIME multipart/related packet.
 */
public final class JDF_TMimePacker {

	public final static short sFat_None = 0; // no embedding, links stay as they are
	public final static short sFat_JDF = 1; // embed files referenced by the JMF
	public final static short sFat_Data = 2; // embed referenced files, also those referenced by embedded JDFs

	private final static String	sMime				= "MIME-Version";
	private final static String	sMimeVersion		= "1.0";
	private final static String	sContentType		= "Content-Type";
	private final static String	sContentTransferEncoding = "Content-Transfer-Encoding";
	private final static String	sContDispLineRFC2231 = "Content-Disposition: attachment; filename*=UTF-8''";
	private final static String	sEncUTF8			= "UTF-8";

	private final static String	sJMFContType		= "application/vnd.cip4-jmf+xml";
	private final static String	sJDFContType		= "application/vnd.cip4-jdf+xml";
	private final static String	sDataContType		= "application/octet-stream";
	public final static String	sTrfEncod64			= "base64";
	public final static String	sTrfEncodBin		= "binary";

	private final static String	sCIDPostFix			= "@jdfpacker.example";
	private final static String	sJMFCID				= ("theJMF_0.jmf" + sCIDPostFix);
	private final static String	sJDFCIDPrefix		= "aJDF_";
	private final static String	sDataPrefix			= "data_";

	private static String		sDefTrfEncod		= null;

	static
	{
		// Read once at class load; null means no explicit Content-Transfer-Encoding for XML parts.
		sDefTrfEncod = System.getProperty("jdf.mime.trfencod");
	}

	private JDFDoc				iJMFDoc;
	private ArrayList			iJDFDocs;					// triples of [JDFDoc,
															// CID, file name]
	private ArrayList			iDataFiles;					// pairs of [File,
															// CID]
	private String				iTrfEncod;
	private int					iCIDCounter;
	private MimeMultipart		iMultiPart;
	private ArrayList			iSrcDirs;					// directories for
															// relative URI
															// resolving

	public JDF_TMimePacker()
	{
		this(sDefTrfEncod);
	}

	private JDF_TMimePacker(final String aTrfEncod)
	{
		iTrfEncod = aTrfEncod;
		iCIDCounter = 0;
		iJDFDocs = new ArrayList(5);
		iDataFiles = new ArrayList(5);
		iSrcDirs = new ArrayList(5);
	}

	public JDF_TMimePacker(final JDFDoc aJMFDoc, final JDFDoc aJDFDoc, final boolean aEmbed)
	{
		this(aJMFDoc, aJDFDoc, null, aEmbed);
	}

	public JDF_TMimePacker(final JDFDoc aJMFDoc, final JDFDoc aJDFDoc, final String aCIDPrefix, final boolean aEmbed)
	{
		this(sDefTrfEncod);
		// The JMF must be set before AddJDF so that LinkJDF2JMF finds it and points its first URL
		// at the JDF's CID.
		SetJMF(aJMFDoc, sFat_None);
		if (aJDFDoc != null)
			AddJDF(aJDFDoc, aEmbed, true, (aCIDPrefix == null ? sJDFCIDPrefix : aCIDPrefix));
	}

	public JDF_TMimePacker(final JDFDoc aJMFDoc, final File aJDFFile, final boolean aEmbed)
	{
		this(sDefTrfEncod);
		SetJMF(aJMFDoc, sFat_None);
		if (aJDFFile != null)
		{
			// Registered before parsing so relative URLs in the JDF resolve against its own
			// directory during embedding.
			AddDirForRelativeResolving(aJDFFile.getParentFile());
			final JDFDoc iJDFDoc = File2JDF(aJDFFile);
			if (iJDFDoc != null)
				AddJDF(iJDFDoc, aEmbed, true, aJDFFile.getName());
		}
	}

	boolean IsIncludeDataFiles()
	{
		return (iDataFiles.size() > 0);
	}

	/**
	 * @param aTrfEncod Content-Transfer-Encoding of the parts, or null for the default
	 */
	public void SetTrfEncod(String aTrfEncod)
	{
		iTrfEncod = aTrfEncod;
	}

	/**
	 * @param aJMFDoc
	 * @param aFatness one of sFat_None, sFat_JDF, sFat_Data
	 * @return CID of the JMF part
	 */
	public String SetJMF(final JDFDoc aJMFDoc, final short aFatness)
	{
		iJMFDoc = aJMFDoc;
		// Requires a non-null aJMFDoc when fatness is sFat_JDF or sFat_Data. Embedding rewrites
		// URLs inside the JMF document itself.
		if ((sFat_JDF == aFatness) || (sFat_Data == aFatness))
			EnsureFatness(aJMFDoc.getRoot(), (aFatness == sFat_Data));
		// Any change to the content drops the cached packet; WriteTo rebuilds it on the next call.
		iMultiPart = null;
		return sJMFCID;
	}

	/**
	 * @param aJDFDoc
	 * @param aEmbed embed the files referenced by the JDF
	 * @param aLinkJMF set the first URL found in the JMF to the CID of the JDF
	 * @param aCIDPrefix file name written to the MIME part of the JDF; may be
	 *            null
	 * @return CID of the added JDF file
	 */
	public String AddJDF(final JDFDoc aJDFDoc, final boolean aEmbed, final boolean aLinkJMF, final String aCIDPrefix)
	{
		// The generated CID always uses sJDFCIDPrefix; aCIDPrefix is only stored as the file name
		// for the Content-Disposition header.
		final Object[] iJDFDoc =
			new Object[]
			{
					aJDFDoc, GenCID(sJDFCIDPrefix, ".jdf"), aCIDPrefix
			};
		iJDFDocs.add(iJDFDoc);
		if (aEmbed)
		{
			// Embedding runs after the JDF is listed, so files it references get later CIDs and
			// appear after it in the packet.
			EnsureFatness(aJDFDoc.getRoot(), true);
		}
		if(aLinkJMF)
			LinkJDF2JMF((String) iJDFDoc[1]);
		iMultiPart = null;
		return (String) iJDFDoc[1];
	}

	/**
	 * @param aDataFile
	 * @param aCIDPrefix CID to use, or null to generate one
	 * @return CID of the added data file
	 */
	public String AddDataFile(final File aDataFile, final String aCIDPrefix)
	{
		iMultiPart = null; // invalidate cached packet
		String iFileExt = aDataFile.getName();
		final int iPointIdx = iFileExt.lastIndexOf('.');
		if (iPointIdx > 0)
			iFileExt = iFileExt.substring(iPointIdx);
		final Object[] iDataFile =
			new Object[]
			{
					aDataFile, ((aCIDPrefix != null) ? aCIDPrefix : GenCID(sDataPrefix, iFileExt))
			};
		iDataFiles.add(iDataFile);
		iMultiPart = null; // invalidate cached packet
		return (String) iDataFile[1];
	}

	/**
	 * @param aRelDir
	 */
	public void AddDirForRelativeResolving(final File aRelDir)
	{
		if (!iSrcDirs.contains(aRelDir))
			iSrcDirs.add(aRelDir);
	}

	/**
	 * Replaces local file URLs below aContNode by CIDs and adds the files to
	 * the packet.
	 *
	 * @param aContNode
	 * @param aEmbedData also embed the files referenced by added JDFs
	 */
	private void EnsureFatness(final Element aContNode, final boolean aEmbedData)
	{
		final String iElemName = aContNode.getNodeName();
		if ((iElemName.equals("FileSpec") || iElemName.equals("QueueSubmissionParams") || iElemName.equals("ResubmissionParams"))
				&& aContNode.hasAttribute("URL"))
		{
			final String iURL = aContNode.getAttribute("URL");
			if (iURL != null)
			{
				// which type of URI?
				final int iColonIdx = iURL.indexOf(':');
				// The scheme keeps its colon, e.g. "file:/a/b.pdf" gives "file:"; a leading colon
				// or no colon gives "" and the URL is treated as relative, as are Windows paths
				// such as "C:\x", whose scheme is "C:".
				final String iSchema = (iColonIdx <= 0) ? "" : iURL.substring(0, iColonIdx + 1);
				File iFile = null;
				// cid:, http: and ftp: URLs are left untouched and nothing is embedded for them.
				if (!"cid:".equals(iSchema) && !"http:".equals(iSchema) && !"ftp:".equals(iSchema))
				{
					if ("file:".equals(iSchema))
					{
						// resolve URI
						iFile = JDF_TUtl.FileURL2File(iURL);
						if (iFile == null)
							System.out.println("MimePacker:could not resolve(1)/include " + iURL);
					}
					else
					{ // relative URI
						final Iterator iSrcDirsIter = iSrcDirs.iterator();
						// Source directories are tried in the order they were added; the first one
						// that resolves the URL wins.
						for (; (iFile == null) && iSrcDirsIter.hasNext();)
						{
							// resolve relative URI with the help of a single
							// iSrcDir
							iFile = JDF_TUtl.RelativeFileURI2File(iURL, (File) iSrcDirsIter.next());
						}
						if (iFile == null)
							System.out.println("MimePacker:could not resolve(2)/include " + iURL);
					}
				}
				// iFile will be != null if iURL is "file:..." or a resolvable
				// relative URI
				if (iFile != null)
				{
					// get file type
					boolean iIsJDF = false;
					final String iFileName = iFile.getName();
					final int iPointIdx = iFileName.lastIndexOf('.');
					// Only the last extension counts, case-insensitively: "job.JDF" is parsed as
					// JDF, "job.jdf.bak" is added as data. A name starting with a dot has no
					// extension.
					if (iPointIdx > 0)
						iIsJDF = iFileName.substring(iPointIdx + 1).equalsIgnoreCase("JDF");
					String iCID = null;
					if (iIsJDF)
					{
						JDFDoc iJDFDoc = null;
						final JDFParser iParser = new JDFParser();
						try
						{
							iJDFDoc = iParser.parseFile(iFile.toString());
						}
						catch (Throwable e1)
						{
							// A .jdf file that fails to parse is embedded as a plain data file
							// instead of being dropped.
							iIsJDF = false;
							e1.printStackTrace();
						}
						if (iJDFDoc != null)
						{
							// aLinkJMF is false here so nested JDFs never overwrite the JMF's link
							// to the main JDF. With aEmbedData true this recurses into the nested
							// JDF, so a JDF reachable by two paths is added twice under different
							// CIDs.
							iCID = AddJDF(iJDFDoc, aEmbedData, false, iFile.getName());
						}
						else
							iIsJDF = false;
					}
					if (!iIsJDF)
						iCID = AddDataFile(iFile, null);
					// project local file URI into the document as CID
					aContNode.setAttribute("URL", "cid:" + iCID);
				}
			}
		}
		// check for further jmf nodes
		for (Node iResNode = aContNode.getFirstChild(); iResNode != null; iResNode = iResNode.getNextSibling())
		{
			if (iResNode.getNodeType() == Node.ELEMENT_NODE)
				EnsureFatness((Element) iResNode, aEmbedData);
		}
	}

	/**
	 * @param aJDFFile
	 * @return parsed document, or null if the file does not exist or cannot be
	 *         parsed
	 */
	private static JDFDoc File2JDF(final File aJDFFile)
	{
		JDFDoc iJDFDoc = null;
		if (aJDFFile.exists())
		{
			final JDFParser iParser = new JDFParser();
			try
			{
				iJDFDoc = iParser.parseFile(aJDFFile.toString());
			}
			catch (Throwable e1)
			{
				e1.printStackTrace();
			}
		}
		return iJDFDoc;
	}

	/**
	 * @param aCID
	 */
	private void LinkJDF2JMF(final String aCID)
	{
		if (iJMFDoc != null)
			ReplaceURLByCID(iJMFDoc.getRoot(), aCID);
	}

	/**
	 * @param aContNode
	 * @param aCID
	 * @return true if URL replaced
	 */
	private static boolean ReplaceURLByCID(final Element aContNode, final String aCID)
	{
		boolean iReplaced = false;
		final String iElemName = aContNode.getNodeName();
		// Unlike EnsureFatness, this also matches ReturnQueueEntryParams.
		if ((iElemName.equals("FileSpec") || iElemName.equals("QueueSubmissionParams")
				|| iElemName.equals("ReturnQueueEntryParams") || iElemName.equals("ResubmissionParams")) && aContNode.hasAttribute("URL"))
		{
			aContNode.setAttribute("URL", "cid:" + aCID);
			iReplaced = true;
		}

		// check for further jmf nodes
		if (!iReplaced)
		{
			// Stops at the first replacement, so only the first matching URL in document order is
			// rewritten; later FileSpec or queue parameters keep their URLs.
			for (Node iResNode = aContNode.getFirstChild(); !iReplaced && (iResNode != null); iResNode = iResNode
				.getNextSibling())
			{
				if (iResNode.getNodeType() == Node.ELEMENT_NODE)
					iReplaced = ReplaceURLByCID((Element) iResNode, aCID);
			}
		}
		return iReplaced;
	}

	/**
	 * @param aWriter
	 * @param aNewPacket write the MIME-Version and Content-Type headers
	 * @throws MIMEException
	 */
	public void WriteTo(final OutputStream aWriter, final boolean aNewPacket) throws IOException, MIMEException
	{
		final String iMimeMainHdr = sMime + ":" + sMimeVersion + "\r\n";
		// aNewPacket false writes only the multipart body, without the MIME-Version and
		// Content-Type header lines, for callers that emit their own headers.
		if (aNewPacket)
			aWriter.write(iMimeMainHdr.getBytes());

		try
		{
			MimeMultipart iMultiPart = this.iMultiPart;
			if (iMultiPart == null)
				iMultiPart = Pack();
			final String iContHdr = sContentType + ":" + iMultiPart.getContentType() + "\r\n\r\n";
			if (aNewPacket)
				aWriter.write(iContHdr.getBytes());
			iMultiPart.writeTo(aWriter);
			aWriter.flush();
		}
		catch (MessagingException e)
		{
			throw new MIMEException(e);
		}
	}

	public String GetContentType() throws MIMEException
	{
		// Always rebuilds, so each call creates a new boundary; the cached packet is replaced too.
		return Pack().getContentType();
	}

	private MimeMultipart Pack() throws MIMEException
	{
		// Parts are added in a fixed order: JMF first, then JDFs, then data files, each in
		// insertion order.
		final MimeMultipart iRes = new MimeMultipart("related");
		try
		{
			// add JMF part
			if (iJMFDoc != null)
			{
				final MimeBodyPart iBP = new MimeBodyPart();
				iRes.addBodyPart(iBP);
				iBP.setContentID(GetMimeCIDRepr(sJMFCID));
				iBP.setDataHandler(new DataHandler(new TJDFDocDataSource(iJMFDoc, sJMFContType, sJMFCID)));
				iBP.addHeader(sContentType, sJMFContType);
				// With no encoding set, JavaMail chooses one itself for the XML parts.
				if (iTrfEncod != null)
				{ // explicit what we would get by default
					iBP.addHeader(sContentTransferEncoding, iTrfEncod);
				}
			}
			// add iJDFDoc parts
			if (iJDFDocs.size() > 0)
			{
				final Iterator iJDFDocsIter = iJDFDocs.iterator();
				while (iJDFDocsIter.hasNext())
				{
					final Object[] iJDFDocPar = (Object[]) iJDFDocsIter.next();
					final JDFDoc iJDFDoc = (JDFDoc) iJDFDocPar[0];
					final String iCID = (String) iJDFDocPar[1];
					final String iOrigFileName = (String) iJDFDocPar[2];
					final MimeBodyPart iBP = new MimeBodyPart();
					iRes.addBodyPart(iBP);
					iBP.setContentID(GetMimeCIDRepr(iCID));

					// write file name to MIME part
					if (iOrigFileName != null)
					{
						final String iOrigFileNameEnc = EncodeHeaderField(iOrigFileName);
						if (iOrigFileNameEnc == null)
						{ // fall back to 7-bit file name
							iBP.setFileName(iOrigFileName);
						}
						else
						{
							iBP.addHeaderLine(sContDispLineRFC2231 + iOrigFileNameEnc + ";");
						}
					}
					iBP.setDataHandler(new DataHandler(new TJDFDocDataSource(iJDFDoc, sJDFContType, iCID)));
					iBP.addHeader(sContentType, sJDFContType);
					if (iTrfEncod != null)
					{ // explicit what we would get by default
						iBP.addHeader(sContentTransferEncoding, iTrfEncod);
					}
				}
			}
			// add data file parts
			if (iDataFiles.size() > 0)
			{
				final Iterator iDataIter = iDataFiles.iterator();
				while (iDataIter.hasNext())
				{
					final Object[] iDataPair = (Object[]) iDataIter.next();
					final File iFile = (File) iDataPair[0];
					final String iCID = (String) iDataPair[1];
					final MimeBodyPart iBP = new MimeBodyPart();
					iRes.addBodyPart(iBP);
					iBP.setContentID(GetMimeCIDRepr(iCID));
					iBP.setDataHandler(new DataHandler(new TDataFileDataSource(iFile, sDataContType, iFile
						.getName())));

					// write file name to MIME part
					final String iOrigFileNameEnc = EncodeHeaderField(iFile.getName());
					if (iOrigFileNameEnc == null)
					{ // fall back to 7-bit file name
						iBP.setFileName(iFile.getName());
					}
					else
					{
						iBP.addHeaderLine(sContDispLineRFC2231 + iOrigFileNameEnc + ";");
					}

					// MIME types:
					// use default "application/octet-stream" for all files
					iBP.addHeader(sContentType, sDataContType);
					// Data parts default to binary rather than leaving the choice to JavaMail.
					iBP.addHeader(sContentTransferEncoding, (iTrfEncod == null) ? sTrfEncodBin : iTrfEncod);
				}
			}
			// Caching here means GetContentType also refreshes the packet WriteTo reuses, keeping
			// the boundary in the header and the body the same.
			iMultiPart = iRes;
		}
		catch (MessagingException e)
		{
			throw new MIMEException(e);
		}
		return iRes;
	}

	/**
	 * @param aFile
	 * @throws MIMEException
	 */
	public void Write2File(final File aFile) throws IOException, MIMEException
	{
		final FileOutputStream iFOS = new FileOutputStream(aFile);
		final BufferedOutputStream iBOS = new BufferedOutputStream(iFOS);
		final FileChannel iFC = iFOS.getChannel();
		FileLock iFL = null;
		try
		{
			// Exclusive lock held while writing; released only after the stream is closed.
			iFL = iFC.lock();
			WriteTo(iBOS, true);
		}
		finally
		{
			try
			{
				iBOS.flush();
				iBOS.close();
			}
			catch (final Throwable e)
			{
			}
			try
			{
				// If opening the lock failed iFL is null; the resulting exception is swallowed so
				// the original one propagates.
				iFL.release();
			}
			catch (final Throwable e)
			{
			}
		}
	}

	/**
	 * @param aCID1 prefix, may be null
	 * @param aCID2 suffix, may be null
	 * @return new unique CID
	 */
	private String GenCID(String aCID1, String aCID2)
	{
		// One counter is shared by JDF and data CIDs, so numbers are unique within this packer but
		// not consecutive per kind, e.g. aJDF_1.jdf then data_2.pdf.
		iCIDCounter++;
		final StringBuffer iCIDSB = new StringBuffer(40);
		if (aCID1 != null)
			iCIDSB.append(aCID1);
		iCIDSB.append(iCIDCounter);
		if (aCID2 != null)
			iCIDSB.append(aCID2);
		iCIDSB.append(sCIDPostFix);
		return iCIDSB.toString();
	}

	/**
	 * @param aCID
	 * @return MIME CID representation
	 */
	private static String GetMimeCIDRepr(String aCID)
	{
		String iRes = aCID;
		// Adds the angle brackets a Content-ID header needs, without doubling existing ones.
		if (!aCID.startsWith("<"))
			iRes = "<" + iRes;
		if (!aCID.endsWith(">"))
			iRes += ">";
		return iRes;
	}

	/**
	 * @param aFieldVal
	 * @return correctly encoded MIME header field for unicode strings, or null
	 *         if no encoding is needed
	 */
	private static String EncodeHeaderField(String aFieldVal)
	{
		String iFieldValEnc = null;
		try
		{
			// A UTF-8 byte count above the char count means at least one non-ASCII character; pure
			// ASCII names return null so the caller uses the plain filename parameter. URLEncoder
			// turns spaces into '+', not "%20", so the RFC 2231 value differs from strict
			// percent-encoding there.
			if (aFieldVal.getBytes(sEncUTF8).length > aFieldVal.length())
			{ // non-ASCII symbols
				// different from the MAIL  RFC 2047
				iFieldValEnc = URLEncoder.encode(aFieldVal, sEncUTF8);
			}
		}
		catch (final Throwable e)
		{
			e.printStackTrace();
		}
		return iFieldValEnc;
	}

	private static abstract class TDataSource implements DataSource
	{
		private String	iCT, iNam;

		TDataSource(String aCT, String aNam)
		{
			iCT = aCT;
			iNam = aNam;
		}

		public String getContentType()
		{
			return iCT;
		}

		public String getName()
		{
			return iNam;
		}

		public OutputStream getOutputStream() throws IOException
		{
			throw new IOException("euh?");
		}
	}

	private static class TJDFDocDataSource extends TDataSource
	{
		private JDFDoc	iDoc;

		TJDFDocDataSource(JDFDoc aDoc, String aCT, String aNam)
		{
			super(aCT, aNam);
			iDoc = aDoc;
		}

		public InputStream getInputStream() throws IOException
		{
			// The bytes must match the encoding the XML declaration states, so the declaration is
			// scanned for encoding="..." and the string is encoded with that charset; UTF-8 is
			// used when none is found.
			final String iXML = iDoc.write2String(2);
			String iEncod = null;
			final String iToken = "encoding=\"";
			final int iTknPos = iXML.indexOf(iToken);
			// Requires the token after position 0, which a well-formed declaration always
			// satisfies since it starts with "<?xml".
			if (iTknPos > 0)
			{
				int iEndPos = iXML.indexOf('\"', iTknPos + iToken.length()); // close
																				// token
				if (iEndPos > iTknPos)
					// got encoding!
					iEncod = iXML.substring(iTknPos + iToken.length(), iEndPos);
			}
			if (iEncod == null)
				iEncod = sEncUTF8; // fall back to global default encoding
			return new ByteArrayInputStream(iXML.getBytes(iEncod));
		}
	}

	private static class TDataFileDataSource extends TDataSource
	{
		private File	iF;

		TDataFileDataSource(File aF, String aCT, String aNam)
		{
			super(aCT, aNam);
			iF = aF;
		}

		public InputStream getInputStream() throws IOException
		{
			return new FileInputStream(iF);
		}
	}

	public static class MIMEException extends Exception
	{
		public MIMEException(String aMsg, Throwable aExc)
		{
			super(aMsg, aExc);
		}

		public MIMEException(Throwable aExc)
		{
			super(aExc);
		}
	}
}
