/*
 * Provides static helpers for JDF job handling. They turn file, http and ftp URLs into local files
 * and move or copy files to file, http or ftp destinations. They also replace byte sequences in a
 * stream, parse and serialise DOM and JDF documents, and rewrite the URL attributes of JDF
 * elements so they point at local copies. Reference resolution runs from ResolveReferences through
 * ResolveKElement, which walks children first, to ResolveURLRef, which picks a transfer by
 * protocol prefix and tallies results in a per-call TResolvRef. The only shared mutable state is a
 * lazily built DocumentBuilderFactory and a SimpleDateFormat used for timestamped directory names.
 */
package com.dorviza.jdf.core;

import com.ralletor.bg.core.server.bgmware.BGM_TByteArrayOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.products.bs.bgmware.P_TProxy;
import com.ralletor.bg.core.server.products.bs.entity.Part;
import com.ralletor.bg.core.server.products.bs.entity.Product;
import com.ralletor.bg.core.server.products.bs.entity.ProductPart;
import com.ralletor.bg.core.server.products.bs.session.ProductManager;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.dorviza.utl.ftp.F_TFtper;
import com.dorviza.utl.http.H_TPoster;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.net.URL;
import java.nio.channels.FileLock;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.cip4.jdflib.auto.JDFAutoDeviceFilter;
import org.cip4.jdflib.auto.JDFAutoNotification;
import org.cip4.jdflib.auto.JDFAutoStatusQuParams;
import org.cip4.jdflib.core.JDFComment;
import org.cip4.jdflib.core.JDFDoc;
import org.cip4.jdflib.core.JDFElement;
import org.cip4.jdflib.core.JDFParser;
import org.cip4.jdflib.core.KElement;
import org.cip4.jdflib.core.VElement;
import org.cip4.jdflib.datatypes.JDFIntegerRange;
import org.cip4.jdflib.datatypes.JDFIntegerRangeList;
import org.cip4.jdflib.datatypes.VJDFAttributeMap;
import org.cip4.jdflib.node.JDFNode;
import org.cip4.jdflib.pool.JDFAuditPool;
import org.cip4.jdflib.pool.JDFResourceLinkPool;
import org.cip4.jdflib.resource.JDFNotification;
import org.cip4.jdflib.resource.JDFPageList;
import org.cip4.jdflib.resource.JDFResource;
import org.cip4.jdflib.resource.process.JDFFileSpec;
import org.cip4.jdflib.resource.process.JDFLayoutElement;
import org.cip4.jdflib.resource.process.JDFPageData;
import org.cip4.jdflib.resource.process.JDFRunList;
import org.cip4.jdflib.util.JDFDate;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

/**
 * Holds only static members and has a private constructor, so it is used purely as a function
 * library and is never instantiated.
 */
final public class JDF_TUtl
{
    private static Logger sLogger = Logger.getLogger(JDF_TUtl.class); 
    
    /**
     * File-handling policies read by ResolveURLRef for file: references. Move relocates the source
     * into the destination folder, Copy leaves the source in place, and Ignore skips any transfer
     * and just returns the existing file.
     */
    public static final short sFilePolicyMove = 0;
    public static final short sFilePolicyCopy = 1;
    public static final short sFilePolicyIgnore = 2;
        
    /**
     * Protocol prefixes include the trailing colon. ResolveURLRef compares them exactly against
     * the text up to and including the first colon, so the match is case-sensitive and "HTTP:"
     * matches none of them. Other methods test them with startsWith.
     */
    public static final String sFileProto = "file:";
    public static final String sCidProto = "cid:";
    public static final String sHttpProto = "http:";
    public static final String sFtpProto = "ftp:";
        
    /**
     * Local element name skipped by ResolveKElement, compared ignoring case, so elements with this
     * name keep their URL attribute untouched.
     */
    private static final String sSubscription = "Subscription"; 	
    /**
     * Created once by GetXMLDocBuilder under the class lock. Each later call only derives a new
     * DocumentBuilder from it.
     */
    private static DocumentBuilderFactory sBuilderFactory;
    /**
     * Produces a 17-digit stamp: year, month, day, hour, minute, second and millisecond. CalcDir
     * appends it to directory names. The one instance is shared by every caller.
     */
    private static SimpleDateFormat sDateFormatter = new SimpleDateFormat("yyyyMMddHHmmssSSS"); 
    /**
     * Namespace URI that MakeJDFDoc binds to the prefix "eg" on each new JDF root.
     */
    static final String sEGURI = "http://www.vendor.example/EGSchema1_0";
    
    
    private JDF_TUtl() {
    	super();
    }
    
    /**
     * Maps each StatusQuParams detail level to the DeviceFilter constant of the same name by
     * identity comparison. Six names are handled.
     */
    static JDFAutoDeviceFilter.EnumDeviceDetails convert(JDFAutoStatusQuParams.EnumDeviceDetails enumDeviceDetails) {
	    	if (enumDeviceDetails == JDFAutoStatusQuParams.EnumDeviceDetails.Brief) {
	    	    return JDFAutoDeviceFilter.EnumDeviceDetails.Brief;
	    	}
	    	if (enumDeviceDetails == JDFAutoStatusQuParams.EnumDeviceDetails.Capability) {
	    	    return JDFAutoDeviceFilter.EnumDeviceDetails.Capability;
	    	}
	    	if (enumDeviceDetails == JDFAutoStatusQuParams.EnumDeviceDetails.Details) {
	    	    return JDFAutoDeviceFilter.EnumDeviceDetails.Details;
	    	}
	    	if (enumDeviceDetails == JDFAutoStatusQuParams.EnumDeviceDetails.Full) {
	    	    return JDFAutoDeviceFilter.EnumDeviceDetails.Full;
	    	}
	    	if (enumDeviceDetails == JDFAutoStatusQuParams.EnumDeviceDetails.Modules) {
	    	    return JDFAutoDeviceFilter.EnumDeviceDetails.Modules;
	    	}
	    	if (enumDeviceDetails == JDFAutoStatusQuParams.EnumDeviceDetails.None) {
	    	    return JDFAutoDeviceFilter.EnumDeviceDetails.None;
	    	}
	
	    	// A null or unlisted value falls through to None, the same result as an explicit None.
	    	return JDFAutoDeviceFilter.EnumDeviceDetails.None;
    }
        
    
    /**
     * Returns null unless the string starts with "file:". It then tries up to five readings of the
     * string in turn and keeps the first that names an existing file. Every attempt swallows its
     * own exceptions, so the method never throws and gives null when no reading yields an existing
     * file.
     */
    public static File FileURL2File(String aUrlField) {
        if (aUrlField == null || !aUrlField.startsWith(sFileProto))
            return null;

        File urlFile = null;
        URI uri = null;
        // NB: order of tests creates the priority order...
        try {
            // If this parse throws, uri stays null, which also disables the third attempt below.
            uri = new URI(aUrlField); // e.g. file:///e:/egfs/xxx

            // URI2File refuses URIs with a query or fragment. In that case TestFile is never
            // reached and the BG_TURL attempts take over.
            File file = URI2File(uri);
            if (file != null) {
            	urlFile = TestFile(file);
            }
        } catch (Throwable t) { // java.net.URISyntaxException
            // Try interpreting the url as an absolute file specifier
        }
        
        if (urlFile == null) {
            try {
                // Second reading: the raw string parsed by BG_TURL, with its LocalName used as a
                // plain path.
                BG_TURL url = new BG_TURL(aUrlField);
                urlFile = TestFile(new File(url.LocalName()));
            } catch (Throwable t) {
                // Try interpreting the url as an absolute file specifier
            }
        }
        
        if (urlFile == null && uri != null) {
            try {
                // Third reading, reached only when the URI parse above succeeded. It feeds the
                // parsed URI's string form through BG_TURL instead of the raw input.
                BG_TURL url = new BG_TURL(uri.toString());
                urlFile = TestFile(new File(url.LocalName()));
            } catch (Throwable t) {
            }
        }
        
        if (urlFile == null) { // possibly html-encoded?
            try {
                // Fourth reading: the whole input string is first passed through BG_TURL.FromHex
                // and then parsed as in the second attempt.
                BG_TURL url = new BG_TURL(BG_TURL.FromHex(aUrlField, true));
                urlFile = TestFile(new File(url.LocalName()));
            } catch (Throwable t) {
            }
        }
        
        if (urlFile == null) { // possibly html-encoded?
            try {
                // Fifth reading: the "file:" prefix is kept verbatim and only the text after it
                // goes through BG_TURL.ToHex, so the scheme itself is never transformed.
                BG_TURL url = new BG_TURL(sFileProto + BG_TURL.ToHex(aUrlField.substring(sFileProto.length())));
                urlFile = TestFile(new File(url.LocalName()));
            } catch (Throwable t) {
            }
        }
        
        return urlFile;
    }
    
    /**
     * Does this file exist?
     * @param aFile file to test 
     * @return file iff it exists, else null
     */
    private static File TestFile(File aFile) {
        // Null input yields null, so callers can pass the result of a failed conversion straight
        // in.
        return (aFile == null || !aFile.exists()) ? null : aFile;
    }
    
    private static File URI2File(URI aUri) {
        File file = null;
        
        // URIs with a query or fragment are not converted into a file
        try {
            String authority = aUri.getAuthority(); 
            String query = aUri.getQuery(); 
            String fragment = aUri.getFragment();
            
            if (query != null || fragment != null)
                return null;
            
            URI uri2File = aUri;
            if (authority != null) {
                uri2File = new URI(aUri.getScheme(), "//" + authority, aUri.getPath(), null);
            }
            file = new File(uri2File);
        } catch (Throwable t) { // java.net.URISyntaxException
            // Try interpreting the url as an absolute file specifier
        }
        
        return file;
    }
    
    /**
     * Convert a possibly relative file url into an existing absolute local file.
     * @param aUrlField possibly relative file url
     * @param aLocation base folder
     * @return local file iff it exists
     */
    public static File RelativeFileURI2File(String aUrlField, File aLocation) {
        // Resolves aUrlField against the folder's URI. File.toURI ends with a slash when the
        // folder is known to be a directory, so "a.pdf" against folder /jobs/in becomes
        // file:/jobs/in/a.pdf. A null location, a resolution error or a result that does not exist
        // all give null.
        File file = null;
		try {
            if (aLocation != null) {
                URI resolved = aLocation.toURI().resolve(aUrlField);
                file = TestFile(new File(resolved));
            }
        } catch (Throwable t) {
        }
        
        return file;
    }
    
    
    /**
     * Interpret the url as a cid field
     * @param aUrlField the attribute to be resolved relative to a cid-field base
     * @param aFils list of file fields
     * @return resolved local file iff it exists
     */
    public static File CidURL2File(String aUrlField, JDF_TRFil[] aFils) {
        // Relies on JDF_TRFil.FindByCid for the lookup. A negative index means no entry matched
        // and null is returned. Otherwise the File held by that entry is returned as is.
        File file = null;
        
        // Is it a reference to a file?
        int index = JDF_TRFil.FindByCid(aUrlField, aFils);
        if (index >= 0) {
            file = aFils[index].getFile();
        }
        
        return file;
    }
    
    /**
     * Accepts only strings starting with "http:", so an "https:" URL returns false without any
     * request. The result is whatever ReadResponse reports for a GET written to aOutfile. Any
     * exception is logged and turned into false.
     */
    public static boolean HttpURL2File(String aUrlField, File aOutfile) {
        if (aUrlField == null || !aUrlField.startsWith(sHttpProto))
            return false;
            
        boolean isOk = false;
        try {
            H_TPoster httpPoster = new H_TPoster(new URL(aUrlField));
            isOk = httpPoster.ReadResponse(httpPoster.GetConnForGet(true), aOutfile);
        } catch (Throwable t) {
        	sLogger.error("HttpURL2File failed for " + aUrlField, t);
        }
        
        return isOk;
    }
    
    /**
     * Any scheme beginning with "ftp" passes this guard. The transfer itself and its success flag
     * come from F_TFtper.FtpURI2File.
     */
    public static boolean FtpURL2File(URI aUp, File aDestFile) {
        if (aUp == null || !aUp.getScheme().startsWith("ftp"))
            return false;

        return F_TFtper.FtpURI2File(aUp, aDestFile);
    }
    
    /**
     * Prefers the URI's ASCII form, in which non-ASCII characters are percent-encoded. If ToURI
     * throws, it falls back to the URL's own toString. A null URL gives null.
     */
    public static String BGTURL2JDFFileSpec(BG_TURL aUrl) {
        String fileSpec = null; 
        if (aUrl != null) {
            try {
                fileSpec = aUrl.ToURI().toASCIIString();
            } catch (Throwable t) {
                fileSpec = aUrl.toString();
            }
        }

        return fileSpec;
    }

    
    
    
    /**
     * @param aInFile
     * @param aOutFile
     * @return iff error then is the error message, else null
     */
    public static String MoveFile(File aInFile, File aOutFile) {
        String error = null;
        if (!aInFile.renameTo(aOutFile)) { // try the cheap (same physical disk) way
            error = BG_TUtils.CopyFile(aInFile, aOutFile, false); // more expensive physical move
            if (error == null) { // ok?
                aInFile.delete();
            }
        }
        return error;
    }
    
    /**
     * Move the file and delete it from the originating location
     * @param aFile file to be moved/deleted
     * @param aOutUrl destination domain URL for file transport
     * @return error if any
     */
    public static String MoveFile2URL(File aFile, String aOutUrl) {
        return CopyMoveFile2URL(aFile, aOutUrl, true);
    }
    
    /**
     * copy the file and don't delete it from the originating location
     * @param aFile file to be moved/deleted
     * @param aOutUrl destination domain URL for file transport
     * @return error if any
     */
    public static String CopyFile2URL(File aFile, String aOutUrl) {
        return CopyMoveFile2URL(aFile, aOutUrl, false);
    }

    
    /**
     * Picks the transfer from the prefix of aOutUrl: a local path for file:, a POST for http:,
     * F_TFtper for ftp:, and an "Unsupported url:" error otherwise. The return value is null on
     * success or an error text. When aDeleteSrc is set, the source is removed only after a
     * successful transfer.
     */
    private static String CopyMoveFile2URL(File aFile, String aOutUrl, boolean aDeleteSrc) {
        String strResult = null;
        if (aOutUrl.startsWith(sFileProto)) {
            File destFile = null;
            try {
                // The destination is resolved the same way as in FileURL2File, first through
                // URI2File and then through BG_TURL, but without requiring the target to exist
                // yet.
                destFile = URI2File(new URI(aOutUrl));
            } catch (Throwable t) {
            }
        
            if (destFile == null) {
                try {
                    BG_TURL url = new BG_TURL(aOutUrl);
                    destFile = new File(url.LocalName());
                } catch (Throwable t) {
                }
            }
            
            try {
                if (destFile != null) {
                    // The parent folder is created on demand. If the resolved destination is an
                    // existing directory, the source's own name is appended, so file:/out/ with
                    // source a.pdf writes /out/a.pdf.
                    File dir = destFile.getParentFile();
                    if (dir != null && !dir.exists())
                        dir.mkdirs();
                    
                    if (destFile.isDirectory()) {
                        destFile = new File(destFile, aFile.getName());
                    }
                
                    if (aDeleteSrc) {
                        strResult = MoveFile(aFile, destFile);
                        if (strResult == null) {
                            // MoveFile already deleted the source, so the flag is cleared to stop
                            // the final block from trying again.
                            aDeleteSrc = false; // MoveFile has already removed the source
                        }
                    } else {
                        strResult = BG_TUtils.CopyFile(aFile, destFile, false);
                    }
                } else {
                    strResult = "Unresolved url(1):" + aOutUrl;
                }
            } catch (Throwable t) {
                strResult = t.getMessage();
            }
        } else if (aOutUrl.startsWith(sHttpProto)) {
            FileInputStream fileIS = null;
            try {
                // The content type is null for anything other than .jmf or .jdf and is passed to
                // Send as is. Send's return value becomes the result, so a null from it counts as
                // success.
                String contentTypeStr = File2ContentType(aFile.getName());
                fileIS = new FileInputStream(aFile);
                H_TPoster httpPoster = new H_TPoster(new URL(aOutUrl), true);
                strResult = httpPoster.Send(fileIS, contentTypeStr);
            } catch (Exception e) {
                strResult = e.toString();
            } finally {
                try {
                    if (fileIS != null)
                        fileIS.close();
                } catch (Exception e) {
                }
            }                
        } else if (aOutUrl.startsWith(sFtpProto)) {
            URI destUri = null;
            try {
                // A malformed URI records an error here, which skips the FTP transfer and the
                // source deletion.
                destUri = new URI(aOutUrl);
            } catch (Exception e) {
                strResult = "Ftp failed for " + aOutUrl + " : " + e;
            }
            if (strResult == null) { // ok?
                if (!F_TFtper.File2FtpURI(aFile, destUri)) {
                    strResult = "Ftp to " + aOutUrl + " failed for " + aFile;
                }
            }
        } else {
            strResult = "Unsupported url:" + aOutUrl;
        }
        
        // For http and ftp moves, this is the only place the source is removed, and only when the
        // transfer reported no error.
        if (strResult == null && aDeleteSrc) { // delete the source if it was not moved yet
            aFile.delete();
        }
        
        return strResult;
    }
    
    /**
     * Despite the parameter name, takes a whole file name and uses the text after its last dot,
     * lowercased. For example, "Job.JDF" yields the JDF media type. A name without a dot, or with
     * any other extension, yields null.
     */
    static String File2ContentType(String aFileExt) {
        String typeStr = null;
        int dotIndex = aFileExt.lastIndexOf('.');
        if (dotIndex >= 0 && aFileExt.length() > dotIndex) {
            aFileExt = aFileExt.substring(dotIndex + 1);
            aFileExt = aFileExt.toLowerCase();
            if (aFileExt.equals("jmf")) {
                typeStr = "application/vnd.cip4-jmf+xml; charset=UTF-8";
            } else if (aFileExt.equals("jdf")) {
                typeStr = "application/vnd.cip4-jdf+xml; charset=UTF-8";
            }
        }
        
        return typeStr;
    }
    
    /**
     * Reads the whole file into memory in 512-byte chunks until read returns -1, then decodes all
     * bytes at once with the named charset. An unknown charset name throws
     * UnsupportedEncodingException after the file has been read.
     */
    public static String File2String(File aFile, String aEncoding) throws IOException {
        ByteArrayOutputStream byteOS = new ByteArrayOutputStream(1024 * 4);
        int len = 0;
        byte[] buf = new byte[512];
        FileInputStream fileIS = new FileInputStream(aFile);
        while (len >= 0) {
            len = fileIS.read(buf);
            if (len > 0) {
                byteOS.write(buf, 0, len);
            }
        }
            
        fileIS.close();
        fileIS = null;
		
        return byteOS.toString(aEncoding);
    }
    
    
    /**
     * Removes a file or a whole directory tree. A directory is only deletable when empty, so on
     * failure its children are deleted recursively before the directory is tried again. listFiles
     * returns null for plain files, so an undeletable plain file is simply left. All errors are
     * swallowed.
     */
    public static void DeleteFile(File aFile) {
        try {
            if (!aFile.delete()) {
                File[] listing = aFile.listFiles();
                if (listing != null) {
                    for ( int i = 0; i < listing.length; i++) {
                        DeleteFile(listing[i]);
                    }
                
                    aFile.delete();
                }
            }
        } catch (Throwable t) {
        }
    
    }
    
    /**
     * Removes a directory's ".metadata" entry completely, recurses into subdirectories, then tries
     * to delete the directory itself. Deleting a non-empty directory fails, so only directories
     * that end up empty disappear. Plain files are never removed, except inside ".metadata".
     */
    public static void DeleteEmptyDirs(File aFile) {
    	try {
            if (aFile.isDirectory()) {
                DeleteFile(new File(aFile, ".metadata"));
            
                File[] listing = aFile.listFiles();
                if (listing != null) {
                    for ( int i = 0; i < listing.length; i++) {
                            DeleteEmptyDirs(listing[i]);
                    }
                }
                
    		aFile.delete();
    	    }
    	} catch (Throwable t) {
    	}
    }
        
    /**
     * Moves a file into aDestDir by byte copy. If the source already sits in that folder, it
     * returns true without doing anything.
     */
    static boolean DropInto(File aSource, File aDestDir) {
        if (aDestDir.equals(aSource.getParentFile()))
            return true;
    		
        boolean isOk = false;
        FileOutputStream outfileOS = null;
        FileInputStream fileIS = null;
        FileLock lock = null;
        try {
                outfileOS = new FileOutputStream(new File(aDestDir, aSource.getName()));
                lock = outfileOS.getChannel().tryLock();
                fileIS = new FileInputStream(aSource);
                int len = 1;
                byte[] buf = new byte[512];
                // len starts at 1 only to enter the loop. A read of -1 ends it.
                while (len > 0) {
                        len = fileIS.read(buf);
                        if (len > 0) {
                                outfileOS.write(buf, 0, len);
                        }
                }

                isOk = true;
        } catch (Throwable t) {
        	// Any failure while opening, locking or copying is logged and leaves isOk false, which
        	// also keeps the source from being deleted below.
        	sLogger.error("Problem DropInto from " + aSource + " into " + aDestDir, t);
        } finally {
                // Streams are closed in the finally block whether the copy succeeded or not.
                // Errors raised while closing are ignored.
                try {
                        if (fileIS != null)
                            fileIS.close();

                        if (outfileOS != null) {
                            outfileOS.flush();
                            outfileOS.close();
                        }
                        if (lock != null)
                            lock.release();
                } catch (Throwable t) {
                }

                outfileOS = null;
                fileIS = null;
                lock = null;
        }

        if (isOk) {
            // The source is deleted only after a complete copy. The return value becomes the
            // delete result, so a caller sees false if the source still exists.
            isOk = aSource.delete();
        }

        return isOk;
    }

    
    /**
     * Encodes both string lists as UTF-8 and streams the file through ReplaceBytes. Pairs are
     * matched by index, so aNewStrings needs an entry for every index of aOldStrings. Both streams
     * are closed even when the replacement throws.
     */
    public static void ReplaceStrings(File aFileIn, File fileOut, 
            String[] aOldStrings, String[] aNewStrings) throws Exception {
        BufferedInputStream bufIn = null;
        BufferedOutputStream bufOut = null;
        try {
            byte[][] oldBytes = new byte[aOldStrings.length][];
            byte[][] newBytes = new byte[aNewStrings.length][];
            
            for (int i = 0; i < oldBytes.length; i++) {
                oldBytes[i] = aOldStrings[i].getBytes("UTF-8");
            }
            for (int i = 0; i < newBytes.length; i++) {
                newBytes[i] = aNewStrings[i].getBytes("UTF-8");
            }
            
            bufIn = new BufferedInputStream(new FileInputStream(aFileIn));
            bufOut = new BufferedOutputStream(new FileOutputStream(fileOut));
            JDF_TUtl.ReplaceBytes(bufIn, bufOut, oldBytes, newBytes);
        } finally {
            if (bufIn != null)
                try { bufIn.close(); } catch (Exception e) { }
            if (bufOut != null)
                try { bufOut.close(); } catch (Exception e) { }
        }
    }
    
    /**
     * Replaces byte patterns while streaming, using one sliding buffer of max(5 × longest pattern,
     * 2048) bytes. While more input may follow, only the first rem − maxOldLen bytes are searched
     * for a match start, so a pattern crossing the buffer end is found after the next refill. For
     * example, with patterns of 4 and 10 bytes, a 2048-byte buffer with no match writes 2038 bytes
     * and carries 10 forward. At least one pattern is required, because aOldBytes[0] is read
     * unconditionally.
     */
    public static void ReplaceBytes(InputStream inStream,
            OutputStream outStream, byte[][] aOldBytes, byte[][] aNewBytes) throws Exception {
        int len = 0;
        int rem = 0;
        int maxOldLen = aOldBytes[0].length;
        for (int i = 1; i < aOldBytes.length; i++) {
            if (aOldBytes[i].length > maxOldLen) {
                maxOldLen = aOldBytes[i].length;
            }
        }
        int readLen = 5 * maxOldLen;
        if (readLen < 2048) {
            readLen = 2048; // smallest readlength
        }
        
        byte[] bytes = new byte[readLen];
        len = inStream.read(bytes, 0, bytes.length);
        rem = len;
        
        while (len > 0 || rem > 0) {
            boolean noMatch = true;
            // Once the input is exhausted (len ≤ 0), the whole remainder is searched and flushed.
            // A non-positive size, when rem is shorter than maxOldLen, also falls back to rem.
            int processSize = (len > 0) ? rem - maxOldLen : rem;
            if (processSize <= 0)
                processSize = rem;
            
            // Patterns are tried in array order, and the first one FindBytes locates decides this
            // round's output.
            for (int i = 0; i < aOldBytes.length; i++) {
                int sequencePos = JDF_TUtl.FindBytes(aOldBytes[i], bytes, processSize, rem);
                if (sequencePos < 0) { // not found
                    continue;
                } else { // found
                    noMatch = false;
                    outStream.write(bytes, 0, sequencePos);
                    outStream.write(aNewBytes[i]);
                    
                    int sequenceEndPos = sequencePos + aOldBytes[i].length;
                    // rem now counts the unconsumed bytes after the match, which are shifted to
                    // the buffer start for the next round.
                    rem -= sequenceEndPos;
                    if (rem > 0) {
                        System.arraycopy(bytes, sequenceEndPos, bytes, 0, rem);
                    }
                    break;
                }
            }
            
            if (noMatch) {
                // No pattern starts in the searched region, so that region is safe to emit
                // unchanged. Only the tail that might hold a pattern's beginning is kept.
                outStream.write(bytes, 0, processSize);
                rem -= processSize;
                if (rem > 0) {
                    System.arraycopy(bytes, processSize, bytes, 0, rem);
                }
            }
            
            if (len > 0) {
                // read the bytes immediately after the already written bytes 
                len = inStream.read(bytes, rem, bytes.length - rem);
            }
            if (len > 0)
                rem += len;
        }

        outStream.flush();
    }
    
    /**
     * Naive scan that returns the first index below aTestLen where the whole sequence matches,
     * without reading at or beyond aMaxPos. After a partial match it restarts one byte after the
     * candidate. For example, "ab" in "aab" first fails at index 0, then matches at index 1, so
     * the result is 1.
     */
    private static int FindBytes(byte[] aSequence, byte[] aArray, int aTestLen, int aMaxPos) {
        int pos = -1;
        int sequencePos = 0;
        
        // loop until no further match is possible
        while (sequencePos < aTestLen) {
            if (aSequence[0] == aArray[sequencePos]) {
                pos = sequencePos;
                sequencePos++;
                int i = 1;
                while (sequencePos < aMaxPos && i < aSequence.length && aSequence[i] == aArray[sequencePos]) {
                    i++;
                    sequencePos++;
                }
                if (i == aSequence.length) {
                    return pos; // found
                } else { // not found
                    sequencePos = pos; // retry from the byte after the candidate start
                    pos = -1;
                }
            }
            
            sequencePos++;
        }
        
        return pos;
    }

    
    /**
     * Splits both strings on single whitespace characters. Returns true only if every token of the
     * second string equals some token of the first, so "a b c" includes "c a", and a repeated
     * token needs to appear only once. Any exception, such as a null argument, yields false.
     */
    public static boolean IncludedStrings(String aIncludingStr, String aIncludedStr) {
        boolean isIn = true;
        
    	try {
	        String myIncludingStr[] = aIncludingStr.split("\\s");
	        String myIncludedStr[] = aIncludedStr.split("\\s");
	        
	        int i = 0;
	        while (isIn && i < myIncludedStr.length) {
	            isIn = false;
	            int j = 0;
	            while (!isIn && j < myIncludingStr.length) {
	                isIn = myIncludingStr[j] . equals(myIncludedStr[i]);
	                j++;
	            }
	            
	            i++;
	        }
        } catch (Throwable t) {
        	isIn = false;
        }

        return isIn;
    }

    
    /**
     * Uses double-checked initialisation under the class lock, so the factory is configured once.
     * It is non-validating, and external general entities, parameter entities and external DTD
     * loading are all switched off. If setFeature throws, the field stays null and the next call
     * tries again. Each call returns a new DocumentBuilder.
     */
    static DocumentBuilder GetXMLDocBuilder() throws Exception {
        if (JDF_TUtl.sBuilderFactory == null) {
            synchronized (JDF_TUtl.class) { // initialize once only: make it thread-safe
                if (JDF_TUtl.sBuilderFactory == null) {
                    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                    factory.setValidating(false);
                    // do not resolve external entities or DTDs of parsed files
                    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                    JDF_TUtl.sBuilderFactory = factory;
                }
            }
        }
        
        return JDF_TUtl.sBuilderFactory.newDocumentBuilder();
    }
    
    /**
     * Uses a fresh builder when none is supplied. The input stream is closed in finally, and parse
     * errors propagate to the caller.
     */
    static Document File2XMLDocument(DocumentBuilder aBuilder, File aXMLFile) throws Exception {
        if (aBuilder == null)
            aBuilder = GetXMLDocBuilder();
        
        FileInputStream inStream = null;
        Document document = null;
        try {
            inStream = new FileInputStream(aXMLFile);
            document = aBuilder.parse(inStream);
        } finally {
            if (inStream != null)
                try { 
                    inStream.close();
                } catch (Throwable t) {
                }
        }

        return document;
    }
        
    /**
     * getElementsByTagName searches every descendant in document order, not just direct children.
     * The result is therefore the first matching descendant at any depth, or null when there is
     * none.
     */
    public static Element GetChildEl(Element aElement, String aChildName) {
        Element childEl = null;
        NodeList nodeList = aElement.getElementsByTagName(aChildName);
        if (nodeList != null && nodeList.getLength() > 0) {
            childEl = (Element)nodeList.item(0);
        }
        return childEl;
    }
    
    /**
     * Returns only the first Text child's value. Text split around a comment or child element is
     * cut at the first piece, and a null element or one with no Text child gives null.
     */
    public static String GetElText(Element aElement) {
        Text textEl = GetElTextAsEl(aElement);
        return (textEl != null) ? textEl.getNodeValue() : null;
    }
    
    
    /**
     * Uses the same descendant search as GetChildEl. The array has one entry per match, possibly
     * null for elements without text, and the method returns null rather than an empty array when
     * nothing matches.
     */
    static String[] GetAllTextOfChildren(Element aElement, String aChildName) {
        String[] strResult = null;
        NodeList nodeList = aElement.getElementsByTagName(aChildName);
        
        if (nodeList != null && nodeList.getLength() > 0) {
            ArrayList valuesList = new ArrayList(nodeList.getLength());
            String value = null;
            for (int i = 0; i < nodeList.getLength(); i++) {
                value = GetElText((Element)nodeList.item(i));
                valuesList.add(value);
            }
            strResult = new String[valuesList.size()];
            valuesList.toArray(strResult);
        }
        return strResult;
    }
    
    public static String GetTextOfChild(Element aElement, String aChildName) {
        Element childEl = GetChildEl(aElement, aChildName);
        return GetElText(childEl);
    }
    
    /**
     * Returns -1 both when the child is missing and when its text is not an integer, so a stored
     * -1 cannot be told apart from either case.
     */
    public static int GetTextOfChildAsInt(Element aElement, String aChildName) {
        Element childEl = GetChildEl(aElement, aChildName);
        return GetElTextAsInt(childEl);
    }
    
    /**
     * Overwrites the first Text child in place when there is one. Otherwise it appends a new Text
     * node created by the element's owner document.
     */
    static void SetElText(Element aElement, String aStr) {
        Text textEl = GetElTextAsEl(aElement);
        if (textEl == null) {
            AddTextEl(aElement, aStr);
        } else {
            textEl.setNodeValue(aStr);
        }
    }
    
    private static Text AddTextEl(Element aElement, String aStr) {
        Text textEl = aElement.getOwnerDocument().createTextNode(aStr);
        aElement.appendChild(textEl);
        
        return textEl;
    }
    
    /**
     * Find #text node
     * @param aElement
     * @return the #text element if present
     */
    private static Text GetElTextAsEl(Element aElement) {
        Text textEl = null;
        if (aElement != null) {
            Node child = aElement.getFirstChild();
            // Node.TEXT_NODE excludes CDATA sections, so a CDATA-only element counts as having no
            // text.
            while (textEl == null && child != null) {
                if (child.getNodeType() == Node.TEXT_NODE) { // Text DOM node
                    textEl = (Text)child;
                } else {
                    child = child.getNextSibling();
                }
            }
        }
        
        return textEl;
    }
    
    /**
     * Integer.parseInt does not trim, so text such as " 5" with surrounding whitespace fails to
     * parse and yields -1.
     */
    static int GetElTextAsInt(Element aElement) {
        int intValue = -1;
        String elTextStr = GetElText(aElement);
        
        if (elTextStr != null) {
            try {
                intValue = Integer.parseInt(elTextStr);
            } catch (Throwable t) {
            }
        }
        return intValue;
    }
    
    /**
     * Deep-copies the element into a new DOM document and serialises it with an identity
     * transformer into a buffer. It then re-parses the buffer's first size() bytes with JDFParser,
     * so the result is a JDFDoc detached from the source DOM.
     */
    static JDFDoc WrapIntoJDFDoc(Element aJDFEl) throws Exception {
        Document jdfDocument = GetXMLDocBuilder().newDocument();
        Element jdfEl = (Element)jdfDocument.importNode(aJDFEl, true);
        jdfDocument.appendChild(jdfEl);
        
        BGM_TByteArrayOutputStream bufStream = new BGM_TByteArrayOutputStream(2048);
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.transform(new DOMSource(jdfDocument), new StreamResult(bufStream));
        
        JDFParser parser = new JDFParser();
        JDFDoc jdfDoc = parser.parseStream(new ByteArrayInputStream(bufStream.GetBuf(), 0, bufStream.size()));
        return jdfDoc;
    }
    
    public static String Node2String(Node aNode) {
        return Node2String(aNode, false);
    }
        
    /**
     * Serialises with indentation and decodes the output as UTF-8. Without a declaration,
     * everything up to the first "?>" is cut and the remainder trimmed. A null node or any
     * transformer failure gives null.
     */
    public static String Node2String(Node aNode, boolean aWithDeclaration) {
        String xmlStr = null;
        if (aNode == null)
            return xmlStr;
        
    	try {
	        BGM_TByteArrayOutputStream bufStream = new BGM_TByteArrayOutputStream(2048);
	        Transformer transformer = TransformerFactory.newInstance().newTransformer();
	        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
	        transformer.transform(new DOMSource(aNode), new StreamResult(bufStream));
	        xmlStr = new String(bufStream.GetBuf(), 0, bufStream.size(), "UTF-8");
	        if (!aWithDeclaration) {
	            int prologEnd = xmlStr.indexOf("?>");
	            if (prologEnd > 0)
	                xmlStr = xmlStr.substring(prologEnd + "?>".length()).trim();
	        }
        } catch (Throwable t) {
        }
        
        return xmlStr;
    }

    
    /**
     * pre-resolve all strings in the xml element for common atomic entities: uom is the example
     * @param aElement
     * @param aRoot
     */
    static void PreResolveTextValues(Element aElement, T_TName aRoot) {
        try {
            if (aRoot == null)
                return;
            
            NodeList nodeList = aElement.getElementsByTagName("*");
            if (nodeList != null && nodeList.getLength() > 0) {
                Element childEl = null;
                for (int i = 0; i < nodeList.getLength(); i++) {
                    childEl = (Element)nodeList.item(i);
                    String text = GetElText(childEl);
                    if (!T_TName.IsFullyResolved(text)) {
                        String resolvedUomStr = aRoot.Resolve(text);
                        SetElText(childEl, resolvedUomStr);
                    }
                    
                    PreResolveTextValues(childEl, aRoot); // recurse
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Returns the directory computed by CalcDir, creating it and its parents first when it does
     * not yet exist.
     */
    public static File CreaTempDir(File aLocalDir, String aSubdir, boolean aUseTimeStamp) {
        File tempDirFile = CalcDir(aLocalDir, aSubdir, aUseTimeStamp);
        if (!tempDirFile.exists())
            tempDirFile.mkdirs();
            
        return tempDirFile;
    }
        
    /**
     * Only computes the path and never touches the disk. With a timestamp, "work" becomes "work_"
     * followed by the 17-digit stamp from sDateFormatter.
     */
    public static File CalcDir(File aLocalDir, String aSubdir, boolean aUseTimeStamp) {
        if (aUseTimeStamp) {
            aSubdir = aSubdir + "_" + sDateFormatter.format(new Date());
        }
        File tempDirFile = new File(aLocalDir, aSubdir); 
        return tempDirFile;
    }
    
    /**
     * Examine the xml document for any occurrence of a URL-pointer to a non-XML
     * resource and resolve it into the folder containing the xml file.
     * If aNewPath is specified then the file is also moved to its destination path 
     * @param aOldPath the xml file that may contain references
     * @param aNewPath the new path to the xml file
     * @param aFilePolicy prescribes the file handling  
     * @param aFilesFetched collection to receive the file names of the resolved refs
     * @return false if any reference failed to resolve
     * @throws Exception
     */
    static boolean ResolveReferences(File aOldPath, File aNewPath, short aFilePolicy, ArrayList aFilesFetched) throws Exception {
        boolean isOk = true;
        JDFDoc jdfDoc = File2JDF(aOldPath);
        if (jdfDoc != null) {
            TResolvRef resolvRef = new TResolvRef(aOldPath.getParentFile(), aFilePolicy);
            ResolveKElement(resolvRef, jdfDoc.getRoot());
            if (aFilesFetched != null) {
                aFilesFetched.addAll(resolvRef.iFetched);
            }
            
            if (aNewPath == null) {
                if (resolvRef.iResolutions > 0) { // external file was changed into a local one
                    BG_TUtils.SetFileAttribute(aOldPath, (short) 5, false);
                    jdfDoc.write2File(aOldPath.toString(), 2, true);
                }
            } else {
                if (resolvRef.iResolutions > 0) { // external file was changed into a local one
                    jdfDoc.write2File(aNewPath.toString(), 2, true);
                    if (!aNewPath.equals(aOldPath))
                        aOldPath.delete();
                } else { // move the xml-file regardless of its content
                    MoveFile(aOldPath, aNewPath);
                }
            }
            
            if (resolvRef.iFaults > 0) { // had failed resolution
                isOk = false;
            }
        }
        
        return isOk;
    }
    
    /**
     * Examine the element for any occurrence of a URL-pointer to a non-XML
     * resource and resolve it into the given directory.
     * @param aElement the element in which to resolve references
     * @param aDestDir the directory in which to resolve the refs
     * @param aFilePolicy prescribes the file handling
     * @param aFilesFetched collection to receive the file names of the resolved refs
     * @return false if any reference failed to resolve
     * @throws Exception
     */
    static boolean ResolveReferences(KElement aElement, File aDestDir, short aFilePolicy, ArrayList aFilesFetched) throws Exception {
        boolean isOk = true;
        TResolvRef resolvRef = new TResolvRef(aDestDir, aFilePolicy);
        ResolveKElement(resolvRef, aElement);
        if (aFilesFetched != null) {
            aFilesFetched.addAll(resolvRef.iFetched);
        }
        
        if (resolvRef.iFaults > 0) { // had failed resolution
            isOk = false;
        }
        
        return isOk;
    }
    
    /**
     * Resolve the URL into the destination folder
     * Handles file, http and ftp urls
     * @param aAttrVal the url to resolve
     * @param aDestDir destination folder
     * @param aFilePolicy file handling policy
     * @return the resolved file if refs was resolved
     * @throws Exception if anything 
     */
    static File ResolveReference(String aAttrVal, File aDestDir, short aFilePolicy) throws Exception {
        TResolvRef resolvRef = new TResolvRef(aDestDir, aFilePolicy);
        return ResolveURLRef(resolvRef, aAttrVal);
    }
    
    
    
    /**
     * Works bottom-up: all child elements are processed before the element's own URL attribute.
     * The attribute is replaced with the resolved file's ASCII URI only when resolution returned a
     * file, so failed references keep their original text.
     */
    private static void ResolveKElement(TResolvRef aResolvRef, KElement aElement) throws Exception {
        // first process all child elements
        VElement nestedElements = aElement.getChildElementVector(null, null, null, true, 0, false);

        for (int i = 0; i < nestedElements.size(); i++) {
            ResolveKElement(aResolvRef, (KElement)nestedElements.elementAt(i));
        }
        
        String nodeName = aElement.getLocalName();
        if (aElement.hasAttribute("URL")) {
            if (!sSubscription.equalsIgnoreCase(nodeName)) { // don't dereference the subscription - it doesn't exist!
                String url = aElement.getAttribute("URL");
                if (url != null) {
                    File resolvedFile = ResolveURLRef(aResolvRef, url);
                    if (resolvedFile != null)
                        aElement.setAttribute("URL", resolvedFile.toURI().toASCIIString());
                }
            }
        }
    }
    
    /**
     * The protocol is the text through the first colon. Relative references, with no colon or a
     * colon at index 0, and Windows paths such as "c:\x", whose prefix "c:" matches no known
     * protocol, are left alone and return null. cid: references also return null without counting
     * a fault.
     */
    private static File ResolveURLRef(TResolvRef aResolvRef, String aUrlRef) throws Exception {
        File targFile = null;
        int colon = aUrlRef.indexOf((char)':');
        String strProto = (colon <= 0) ? "" : aUrlRef.substring(0, colon + 1);
        String error = null;
        if (sCidProto.equals(strProto)) {
            ; // not implemented
        } else if (sHttpProto.equals(strProto) || JDF_TUtl.sFtpProto.equals(strProto)) { // destination is a local FS
            URI uri = null;
            try {
                uri = new URI(aUrlRef);
                String path = uri.getPath();
                // The local name is the last path segment, so a path ending /jobs/b.pdf is fetched
                // to b.pdf in the destination folder.
                String fileName = path.substring(path.lastIndexOf('/') + 1);
                if (!aResolvRef.iDestDir.exists())
                    aResolvRef.iDestDir.mkdirs();
                targFile = new File(aResolvRef.iDestDir, fileName);
            } catch (Throwable t) {
                aResolvRef.iFaults++;
                sLogger.error("Handling uri failed:" + aUrlRef, t);
            }
            
            if (targFile != null) {
                boolean isOk = false;
                if (sHttpProto.equals(strProto)) {
                    isOk = HttpURL2File(aUrlRef, targFile);
                } else if (sFtpProto.equals(strProto)) {
                    isOk = FtpURL2File(uri, targFile);
                }
                
                // A successful download counts as a resolution and is listed as fetched. A failure
                // counts as a fault and returns null, which leaves the element's URL untouched.
                if (isOk) {
                    aResolvRef.iResolutions++;
                    aResolvRef.iFetched.add(targFile);
                } else {
                    aResolvRef.iFaults++;
                    targFile = null;
                }
            }
        } else if (sFileProto.equals(strProto)) { // Is it a local reference?  
            File file = FileURL2File(aUrlRef);
            // With the Ignore policy, a missing file just returns null and is not counted as a
            // fault.
            if (aResolvRef.iFilePolicy == sFilePolicyIgnore) { // file resource must persist in original location
                targFile = file; // just resolve into an absolute URI
            } else {
                if (file == null) {
                    aResolvRef.iFaults++;
                    sLogger.error("Resolving failed for " + aUrlRef);
                } else {
                    if (!aResolvRef.iDestDir.exists()) {
                        aResolvRef.iDestDir.mkdirs();
                    }
                    
                    // A file already in the destination folder is used in place and listed as
                    // fetched, but it is not counted in iResolutions, so it alone does not trigger
                    // a rewrite of the document.
                    if (file.getParentFile().equals(aResolvRef.iDestDir)) {
                        targFile = file;
                        aResolvRef.iFetched.add(file);
                    } else { // use conventional location
                        targFile = new File(aResolvRef.iDestDir, file.getName());
                            String targURL = targFile.toURI().toASCIIString();
                        if (aResolvRef.iFilePolicy == sFilePolicyMove) {
                            error = MoveFile2URL(file, targURL);
                        } else if (aResolvRef.iFilePolicy == sFilePolicyCopy) {
                            error = CopyFile2URL(file, targURL);
                        }
                        if (error != null) {
                            targFile = null;
                            aResolvRef.iFaults++;
                            sLogger.error("Resolving: copy failed for " + file + ":" + error);
                        } else {
                            aResolvRef.iResolutions++;
                            aResolvRef.iFetched.add(targFile);
                        }
                    }
                }
            }        
        }
        
        return targFile;
    }
    
    /**
     * Per-call accumulator shared by ResolveKElement and ResolveURLRef. It holds the destination
     * folder, the policy, the list of fetched Files, and the counts of successes and failures.
     * Each entry point creates its own instance.
     */
    private static class TResolvRef {
        File iDestDir;
        ArrayList iFetched = new ArrayList(10);
        int iResolutions = 0;
        int iFaults = 0;
        short iFilePolicy;
        
        TResolvRef(File aDestDir, short aFilePolicy) {
            iDestDir = aDestDir;
            iFilePolicy = aFilePolicy;
        }
    }
    
    
   
    /**
     * Creates a root JDF node of the given type with status Ready and declares the "eg" namespace
     * prefix on it.
     */
    public static JDFDoc MakeJDFDoc(JDFNode.EnumType aType) {
        JDFDoc jdfDoc = new JDFDoc("JDF");
        JDFNode jdfRoot = jdfDoc.getJDFRoot();
        jdfRoot.setType(aType);
        jdfRoot.setStatus(JDFElement.EnumNodeStatus.Ready);
        
        jdfRoot.addNameSpace("eg", sEGURI);
        
        return jdfDoc;
    }
    
    /**
     * JDFParser keeps its last exception in m_lastExcept. It is rethrown here so that a malformed
     * file fails loudly instead of returning a partial or null document. The source path is
     * recorded as the document's original file name.
     */
    public static JDFDoc File2JDF(File aFile)
        throws FileNotFoundException, SAXException, IOException, Exception {
        JDFParser jdfParser = null;
        JDFDoc jdfDoc = null;
        FileInputStream fileIS = null;
        try {
            jdfParser = new JDFParser();
            fileIS = new FileInputStream(aFile);
            jdfDoc = jdfParser.parseStream(new BufferedInputStream(fileIS));
            if (jdfParser.m_lastExcept != null)
                throw jdfParser.m_lastExcept;
            if (jdfDoc != null) {
                jdfDoc.setOriginalFileName(aFile.toString());
            }
        } finally {
            if (fileIS != null)
                try { 
                    fileIS.close();
                } catch (Throwable t) {
                }
        }
        return jdfDoc;
    }
    
    /**
     * The explicit close is followed by nulling the reference, so the finally block closes only
     * when writing threw. The same File is returned for chaining.
     */
    public static File JDF2File(JDFDoc aJDFDoc, File aOutFile) throws IOException {
        BufferedOutputStream bufOutfileIS = null;
        try {
            bufOutfileIS = new BufferedOutputStream(new FileOutputStream(aOutFile));
            aJDFDoc.write2Stream(bufOutfileIS, 0, true);
            bufOutfileIS.flush();
            bufOutfileIS.close();
            bufOutfileIS = null;
        } finally {
            if (bufOutfileIS != null)
                try { 
                    bufOutfileIS.close();
                } catch (Throwable t) {
                }
        }
        return aOutFile;
    }
    
    /**
     * Returns true if the file already exists, or after creating the missing parent folders and
     * writing a single byte 'a'. Any Exception is logged and turns into false.
     */
    public static boolean CreateDummyFile(File aDummyFile) {
        boolean isCreated = false;
        
        try {
            isCreated = aDummyFile.exists();
            if (!isCreated) {
                aDummyFile.getParentFile().mkdirs();
                FileOutputStream fos = new FileOutputStream(aDummyFile);
                fos.write('a');
                fos.flush();
                fos.close();
                isCreated = true;
            }
        } catch (Exception e) {
            sLogger.error("Problem making " + aDummyFile, e);
        }

        // never delete the file upon termination!
        return isCreated;
    }

    
    /**
     * Standard Java deserialisation of the whole array. The returned object's class comes from the
     * stream itself, and stream or class errors propagate.
     */
    public static Object Bytes2Obj(byte[] aObject) throws Exception {
        ByteArrayInputStream bais = new ByteArrayInputStream(aObject);
        ObjectInputStream ois = new ObjectInputStream(bais);
        Object obj = ois.readObject();
        return obj;
    }

    
    /**
     * This returns the object as a byte[], but also prunes the byteArrayOutputsStream after the serialization
     * The caller needs to declare the byteArrayOutputsStream. This function resets the outputstream, so it can be used
     * again to serialize another object or read bytes from it.
     * @param aObj
     * @param aBAOut
     * @return
     * @throws Exception
     */
    public static byte[] Obj2Bytes(Object aObj, ByteArrayOutputStream aBAOut) throws Exception {
        ObjectOutputStream oosAgentGarbage = new ObjectOutputStream(aBAOut);
        
        oosAgentGarbage.writeObject(aObj);
        oosAgentGarbage.flush();
        oosAgentGarbage.close();
        
        byte[] bytes = aBAOut.toByteArray();
        aBAOut.reset(); // this is a byte Array Output Stream. reseting it, will also empty the underlying buffer holding any accumulated data.
        return bytes;
    }

    /**
     * Returns the full stack trace text of aThr. When aThr is null, it prints the current thread's
     * stack instead, skipping the first two entries so the listing starts near the caller.
     */
    public static String getThrowableInformation(Throwable aThr) {
    	    StringWriter sw = new StringWriter(400);
    	    PrintWriter pw = new PrintWriter(sw);
    	    if (aThr != null) {
    	    	    aThr.printStackTrace(pw);
    	    } else {
    	    	    pw.println("No Exception info supplied, called from:"); // find out where the message came from...
    	    	    int skip = 2;
    	    	    StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
    	    	    for (int i = skip; i < stackTrace.length; i++) {
    	    		    pw.println(stackTrace[i].toString());
    	    	    }
    	    }
    	    pw.flush();
    	    return sw.toString(); 
    }

    
    /**
     * The node's audit pool is created on demand. If none can be had, null is returned. Missing
     * event terms become an empty map. A created notification gets the current time plus agent
     * name and version from aMiscInfo, which must then be non-null.
     */
    public static JDFNotification appendNotification(JDFAutoNotification.EnumClass aClass, VJDFAttributeMap anEventterms, JDFNode aNode, JDF_IMiscInfoProvider aMiscInfo) {
        JDFNotification notification = null;
        
        JDFAuditPool auditPool = aNode.getCreateAuditPool();
        if (auditPool == null) {
            return notification;
        }
        if (anEventterms == null)
            anEventterms = new VJDFAttributeMap();
        notification = auditPool.addNotification(aClass, null, anEventterms);
        if (notification != null) {
            notification.setTimeStamp(new JDFDate());
            notification.setAgentName(aMiscInfo.GetAgentName());
            notification.setAgentVersion(aMiscInfo.GetAgentVersion());
        }
        
        return notification;
    }
    
    /**
     * Returns the notification instead of the new comment, so calls can be chained.
     */
    static JDFNotification appendMessage(JDFNotification aNotification, String aMessage) {
        appendMessage(aNotification, aMessage, null);
        return aNotification;
    }
    
    /**
     * A null or empty message, or a null notification, adds nothing and returns null. A non-null
     * severity is stored as the comment's Name attribute.
     */
    public static JDFComment appendMessage(JDFNotification aNotification, String aMessage, String aSeverity) {
        JDFComment comment = null;
        if (aMessage != null && aMessage.length() > 0 && aNotification != null) {
            comment = aNotification.appendComment();
            if (comment != null) {
                comment.appendText(aMessage);
                if (aSeverity != null)
                    comment.setName(aSeverity);
            }
        }
        return comment;
    }
    
    
    /**
     * Returns the part's URL text, despite the local name "version", or null whenever a lookup
     * step finds nothing. The ID is tried first as a part name, then as a product ID whose first
     * part in iteration order is used. The borrowed resource goes back in finally on every path,
     * early returns included. Checked failures are rethrown as RuntimeException.
     */
    private static String getProductPartURL(String aPartProductID, JDF_TProxyProvider aProvider) {
		String version = null;
    	if (aPartProductID == null || aPartProductID.trim().length() <= 0)
    		return version; 
		
    	JDF_TProxyProvider.TResource res = aProvider.BorrowResource();
		try {
            P_TProxy prx = res.GetPProxy();
            if (!prx.isEnabledAndHasLicense()) // fails fast if ProductProxy not installed or not licensed
                return version; 
        
            
            ProductManager particleAgent = prx.createProductManager();
            
            Part part = particleAgent.getPartFromName(aPartProductID);
            if (part == null) {
                Product product = particleAgent.getProductFromProdID(aPartProductID);
            	if (product == null)
            		return version; 
            	Collection productParts = product.getParts();
            	if (productParts.isEmpty()) 
            		return version; 
            	ProductPart productPart = (ProductPart)productParts.iterator().next();
            	if (productPart == null) 
            		return version; 
            	part = productPart.getPart();
            }
            if (part == null)
            	return version; 
			BG_TURL partUrl = part.getURL();
            if (partUrl == null) 
            	return version; 
            version = partUrl.toString(); 
		} catch (Exception e ) { 
	    	throw new RuntimeException(e);
		} finally {
			aProvider.ReturnResource(res);
		}
        
		return version;
    }

    
	
	/**
	 * Collects URLs from RunList resources whose status is Available, walking each one's leaves. A
	 * leaf contributes its FileSpec URL when there is one. Otherwise it contributes the product
	 * part URL for a product ID taken from the run list or its page list. Leaves that yield no URL
	 * are skipped. The result is null only when resourceVector returns null.
	 */
	public static Vector<String> getAvailableURLs(VElement aResources, JDF_TProxyProvider aProvider) {
		Vector<String> returnValues = null;
	
		VElement runlists = JDFResourceLinkPool.resourceVector(aResources, "RunList");
		if (runlists == null) {
			return null;
		}
		
		returnValues = new Vector<String>();
		
		for (int i = 0; i < runlists.size(); i++) {
			JDFRunList runlist = (JDFRunList) (runlists.elementAt(i));
			
			if (runlist != null) {
				if (runlist.getResStatus(false).equals(JDFResource.EnumResStatus.Available)){
					VElement vRlse = runlist.getLeaves(false);
					if (vRlse != null && vRlse.size() > 0) {
						for (int j = 0; j < vRlse.size(); j++) {
							String url = null;
							JDFRunList rRunList = (JDFRunList) vRlse.elementAt(j);
							
							JDFLayoutElement rLayoutElement = rRunList.getLayoutElement();
							if (rLayoutElement != null) {
								JDFFileSpec rFileSpec = rLayoutElement.getFileSpec();
								if (rFileSpec != null) {
									url = rFileSpec.getURL();
								}
							}
							
							// if template based page cat the conventional product ID is in the runlist and/or its pagelist PageData productIDs 
							// we only serve if the particle exists and is licensed
							if (url == null) { 
								String productID = rRunList.getProductID();
								int currentPageDataIndex;
					
								// so far just check for a concatted product
								JDFPageList rPageList = rRunList.getPageList();
								if (rPageList != null) {
									// while we are at it, let's see if data is requested!
									JDFIntegerRangeList rAttr = rRunList.getPageListIndex();
									if (rAttr == null) {
										// Without a PageListIndex, every PageData is covered, so 3
										// entries give the range 0..2. An empty page list still
										// gives 0..0.
										int numPages = rPageList.numChildElements("PageData", null);
										// just do all data outside the runlist
										rAttr = new JDFIntegerRangeList(new JDFIntegerRange(0,numPages > 0 ? numPages - 1 : 0));
									}
			
									int intArr[] = rAttr.getIntegerList().getIntArray();
									// productID is overwritten on each pass, so only the last
									// listed index determines the ID that is looked up.
									for (int k = 0; k < intArr.length; k++) {
										currentPageDataIndex = intArr[k];
										JDFPageData rPageData = rPageList.getPageData(currentPageDataIndex);
										// A missing PageData at that index falls back to the page
										// list's own ProductID.
										if (rPageData == null) { // still no set?
											productID = rPageList.getProductID();
										} else {
											productID = rPageData.getProductID();
										}
									}
								}
								if (productID != null)
									url = JDF_TUtl.getProductPartURL(productID, aProvider);
							}
							if (url != null) {
								returnValues.add(url);
							}
						}
					}
				}
			}
		}	
	
		return returnValues;
	}

        
    /**
     * Uses '?' as the replacement character.
     */
    public static String replaceIllegalXMLCharacters(String text) {
	return replaceIllegalXMLCharacters(text, '?');
    }
    
    public static String replaceIllegalXMLCharacters(String text, char replacementChar) {
	String returnValue = text;
	if (text != null && text.length() > 0) {
	    int codePoint = 0;
	    StringBuffer sb = new StringBuffer(text.length());
	    char[] charArr;
	    // The step is the number of chars in the current code point: 2 for a surrogate pair and 1
	    // otherwise. A lone surrogate is read as its own value, falls outside the allowed ranges
	    // and is replaced.
	    for (int i = 0; i < text.length(); i += charArr.length) {
		codePoint = text.codePointAt(i);
		charArr = Character.toChars(codePoint);
		if ((codePoint == 0x9) || (codePoint == 0xA) || (codePoint == 0xD) || ((codePoint >= 0x20) && (codePoint <= 0xD7FF)) || ((codePoint >= 0xE000) && (codePoint <= 0xFFFD)) || ((codePoint >= 0x10000) && (codePoint <= 0x10FFFF))) {
		    sb.append(charArr);
		} else {
		    sb.append(replacementChar);
		}
	    }
	    returnValue = sb.toString();
	}
	return returnValue;
    }
    
}
