/*
 * Builds a zip archive from sources that may be FTP URLs, other URLs, or local files and
 * directories, streaming each one into a single ZipOutputStream held in mZip. Each source string
 * goes through add: if it parses as a URL, it goes to addFTP (via SimpleFTP) or to addURL, which
 * feeds addStream. If the URL constructor throws, the string goes to addFile, which walks
 * directories recursively. An open or stream constructor must run first, since every add method
 * returns quietly while mZip is null. Failures are collected in mErrorLog rather than thrown, and
 * close writes them as an "error.txt" entry before closing the stream.
 */
package igpp.web;

import igpp.util.File;
import igpp.util.Text;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletResponse;

/**
 * Builds a zip archive from local files, URLs and FTP resources and writes it
 * to a file, an output stream or a servlet response. Problems met while adding
 * entries are collected and written to "error.txt" when the archive is closed.
 *
 * @see java.util.zip.ZipOutputStream
 */
public class ZipStream 
{

	/**
	 * Only printed in the usage message of main.
	 */
	private String mVersion = "1.0.0";
	/**
	 * Filled by the add methods and addMessage; close turns the lines into the error.txt entry.
	 */
	private ArrayList<String> mErrorLog = new ArrayList<String>();
	/**
	 * Passed to SimpleFTP in addFTP to control its message output.
	 */
	private boolean mVerboseMode = false;
	/**
	 * Null until an open call and again after close; add methods check it and do nothing while it
	 * is null.
	 */
	private ZipOutputStream mZip = null;
	private FileOutputStream mOut = null;
	
	// Command-line driver that zips the given URIs into a user defined zip file
	public static void main(String[] pArgs) 
	{
		ZipStream fzip = new ZipStream();
		
		if(pArgs.length < 2) 
		{
			System.out.println("Version: " + fzip.mVersion);
			System.out.println("Proper usage: " + fzip.getClass().getName() + " [-v] zipname URI [URI ...]");
			System.out.println("\t-v verbose mode. show all messages between the server and client\n");
			return;
		}
		
		// A leading -v shifts the zip name to index 1, so "-v out.zip a b" zips a and b into
		// out.zip.
		int zipArg = Text.isMatch(pArgs[0],"-v") ? 1 : 0;	// -v may come before the zip name
		
		for(int i = 0; i < pArgs.length; i++) 
		{
			// -v is accepted anywhere, but only in first position does it move the zip name;
			// elsewhere it is skipped by the dash filter below.
			if(Text.isMatch(pArgs[i],"-v")) fzip.mVerboseMode = true;
		}
		
		try 
		{
			fzip.open(pArgs[zipArg]);
			
			ArrayList<String> args = new ArrayList<String>();
			
			for(int i = zipArg + 1; i < pArgs.length; i++) 
			{
				if(!pArgs[i].startsWith("-")) args.add(pArgs[i]);
			}
			
			// The zip file name becomes the root folder and no prefix is stripped, so local
			// /home/u/a.txt is stored as out.zip/home/u/a.txt.
			fzip.add(pArgs[zipArg],"",args);
			fzip.close();	
		} 
		catch(Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	public ZipStream() 
	{
	
	}
	
	public ZipStream(HttpServletResponse pResponse, String pFileName) throws IOException 
	{
		open(pResponse,pFileName);
	}
	
	public ZipStream(String pZipFileName) throws FileNotFoundException 
	{
		open(pZipFileName);
	}
	
	public ZipStream(OutputStream pOut) throws FileNotFoundException 
	{
		open(pOut);
	}
	
	public void open(HttpServletResponse pResponse, String pFileName) throws IOException 
	{
		// ".zip" is appended here, so callers pass the base name only.
		pResponse.setHeader("Content-disposition","attachment; filename=" + pFileName + ".zip");
		pResponse.setContentType("application/x-zip-compressed");
		
		mZip = new ZipOutputStream(pResponse.getOutputStream());
	}
	
	public void open(String pZipFileName) throws FileNotFoundException 
	{
		// The file stream is reachable only through mZip; closing mZip closes it as well.
		FileOutputStream out = new FileOutputStream(pZipFileName);
		mZip = new ZipOutputStream(out);
	}
	
	public void open(OutputStream pOut) throws FileNotFoundException 
	{
		mZip = new ZipOutputStream(pOut);
	}
	
	public void close() throws IOException 
	{
		String msg = "";
		
		// The error entry and archive comment are written only when at least one failure was
		// recorded.
		if(mErrorLog.size() > 0) 
		{
			for(String err : mErrorLog) { msg += err + "\n"; }
			
			ZipEntry errZipEntry = new ZipEntry("error.txt");
			
			// Any failure while writing the error entry is ignored, so the archive is still closed
			// below.
			try 
			{
				byte[] msgBytes = msg.getBytes();
				mZip.setComment("Errors occured while building file.\nCheck \"error.txt\" for details.");
				mZip.putNextEntry(errZipEntry);
				errZipEntry.setSize(msgBytes.length);
				mZip.write(msgBytes);
				mZip.closeEntry();
			} 
			catch(Exception ex) 
			{
				
			}
		}
		mZip.close();
		if(mOut != null) mOut.close();
		// After close, further add calls return without effect until open is called again.
		mZip = null;
		mOut = null;
	}
	
	public void setComment(String pComment) throws IOException 
	{
		mZip.setComment(pComment);
	}
	
	public void addTextFile(String pFileName, String pFileText) throws IOException 
	{
		ZipEntry entry = new ZipEntry(pFileName);
		
		try 
		{
			byte[] textBytes = pFileText.getBytes();
			mZip.putNextEntry(entry);
			entry.setSize(textBytes.length);
			mZip.write(textBytes);
			mZip.closeEntry();
		} 
		catch(Exception ex) 
		{
			// Failures are recorded for error.txt instead of being thrown to the caller.
			mErrorLog.add("Attempting to add: " + pFileName + ":\n" + ex.getMessage());
		}
	}
	
	public static void toHttpServletResponse(OutputStream pOut, String pFileName, ArrayList<String> pFiles) throws IOException 
	{
		ZipStream zip = new ZipStream(pOut);
		// With root "." and pFileName as the prefix to strip, source /data/x.txt with pFileName
		// "/data" is stored as ./x.txt.
		zip.add(".",pFileName,pFiles);
		zip.close();
	}
	
	public static void toHttpServletResponse(HttpServletResponse pResponse, String pFileName, ArrayList<String> pFiles) throws IOException 
	{
		ZipStream zip = new ZipStream();
		zip.open(pResponse,pFileName);
		zip.add(".",pFileName,pFiles);
		zip.close();
	}
	
	public void add(String pRootPath, String pPath, ArrayList<String> pFiles) throws IOException 
    {
    	add(pRootPath,pPath,pFiles,null);
    }
    
    public void add(String pRootPath, String pPath, ArrayList<String> pFiles, ArrayList<String> pExclude) throws IOException 
    {
    	// Each source's name from File.getName must fully match one of the regexes to be skipped;
    	// String.matches allows no partial hits.
    	for(String src : pFiles) 
    	{
    		if(pExclude != null) 
    		{
    			boolean ignore = false;
    		
    			for(String match : pExclude) 
    			{
    				if(File.getName(src).matches(match)) 
    				{
    					ignore = true;
    					break;
    				}
    			}
    		
    			if(ignore) continue;
    		}
    		// The exclude list is passed on so that files inside listed directories are filtered
    		// too.
    		add(pRootPath,pPath,src,pExclude);
    	}
    }
    
    public void add(String pRootPath, String pPath, String pFile) throws IOException 
    {
    	add(pRootPath,pPath,pFile,null);
    }
    
    // Anything that does not parse as a URL is treated as a local file or directory.
    public void add(String pRootPath, String pPath, String pFile, ArrayList<String> pExclude) throws IOException 
    {
		if(mZip == null) return;
		
		try 
		{
			// A plain path such as "/tmp/a" makes the URL constructor throw, which sends it to the
			// catch below as a local file.
			if(Text.isMatch(new URL(pFile).getProtocol(),"FTP"))
			{
				addFTP(pRootPath,pPath,pFile);
			}
			else
			{
				addURL(pRootPath,pPath,pFile);
			}
		} 
		catch(Exception ex) 
		{
			// Only the local-file branch receives pExclude; URL and FTP sources ignore it.
			addFile(pRootPath,pPath,pFile,pExclude);
		}
    }
    
    public boolean addURL(String pRootPath, String pPath, String pFile) throws IOException 
    {
		boolean success = true;
		
		if(mZip == null) return false;
		
		try 
		{
			URL url = new URL(pFile);
			String fileZipName = getZipPathName(pRootPath,pPath,url.getFile());
			
			addURL(fileZipName,pFile);
		} 
		catch(Exception ex) 
		{
			mErrorLog.add("Attempting to add: " + pFile + ":\n" + ex.getMessage());
			success = false;
		}
		return success;
    }
    
    public boolean addURL(String pZipFileName, String pURL) throws IOException 
    {
		boolean success = true;
		
		if(mZip == null) return false;
		
		try 
		{
			URL url = new URL(pURL);
			URLConnection conn = url.openConnection();
			InputStream in = conn.getInputStream();
			// The length is -1 when the server sends none; addStream then leaves the entry size
			// unset.
			int fileSize = conn.getContentLength();
			// Uses the Last-Modified header, falling back to the connection's Date header value.
			long lastMod = conn.getHeaderFieldDate("last-modified",conn.getDate());
			
			addStream(pZipFileName,in,fileSize,lastMod);
			in.close();
		} 
		catch(Exception ex) 
		{
			mErrorLog.add("Attempting to add: " + pURL + ":\n" + ex.getMessage());
			success = false;
		}
		return success;
    }
    
    public boolean addStream(String pZipFileName, InputStream pInStream, int pSizeInBytes, long pModTime) throws IOException 
    {
		byte[] buf = new byte[1024];
		boolean success = true;
		
		if(mZip == null) return false;
		if(pInStream == null) return false;
		
		try 
		{
			BufferedInputStream in = new BufferedInputStream(pInStream);
			ZipEntry zipEntry = new ZipEntry(pZipFileName);
			int len;
			
			// The size is recorded only when known; otherwise the zip stream works it out from the
			// data written.
			if(pSizeInBytes != -1) zipEntry.setSize(pSizeInBytes);
			zipEntry.setTime(pModTime);
			mZip.putNextEntry(zipEntry);
			
			// The loop ends when read reports no more bytes (-1 at end of stream).
			while((len = in.read(buf, 0, 1024)) > 0) 
			{
				mZip.write(buf,0,len);
			}
			// Closing the buffered wrapper also closes the caller's stream.
			in.close();
			mZip.closeEntry();
			zipEntry = null;
			in = null;
		} 
		catch(Exception ex) 
		{
			mErrorLog.add("Attempting to add: " + pZipFileName + ":\n" + ex.getMessage());
			success = false;
		}
		return success;
    }
	
    public boolean addFTP(String pRootPath, String pPath, String pFile) throws IOException 
    {
		boolean success = true;
		SimpleFTP ftp = new SimpleFTP();
		
		if(mZip == null) return false;
		
		try 
		{
			String user = null;
			String pass = null;
			URL url = new URL(pFile);
			// The port is -1 when the URL gives none, and it is passed to connect unchanged.
			int port = url.getPort();
			String credentials = url.getUserInfo();
			
			if(credentials != null) 
			{
				// A limit of 2 keeps colons in the password: "user:pa:ss" gives user "user" and
				// password "pa:ss".
				String[] parts = credentials.split(":",2);
				user = parts[0];
				if(parts.length > 1) pass = parts[1];
			}
			
			String fileZipName = getZipPathName(pRootPath,pPath,url.getFile());
			
			ftp.setVerboseMode(mVerboseMode);
			
			ftp.connect(url.getHost(),port,user,pass);
			
			ZipEntry zipEntry = new ZipEntry(fileZipName);
			mZip.putNextEntry(zipEntry);
			// SimpleFTP writes the remote file straight into the entry that has just been opened.
			ftp.getFile(url.getPath(),mZip);
			mZip.closeEntry();
			zipEntry = null;
		} 
		catch(Exception e) 
		{
			// FTP failures are also printed with a stack trace, unlike the other add methods.
			System.out.println("Error while adding: " + pFile + "\nReason: " + e.getMessage() + "\n");
			e.printStackTrace(System.out);
			mErrorLog.add("Error while adding: " + pFile + "\nReason: " + e.getMessage());
			success = false;
		} 
		finally 
		{
			// Runs on success and failure, so a connection opened by connect is always released.
			if(ftp.isConnected()) ftp.disconnect();
		}
		return success;
    }
    
    public boolean addFile(String pRootPath, String pPath, String pDir) throws IOException 
    {
    	return addFile(pRootPath,pPath,pDir,null);
    }
    
    public boolean addFile(String pRootPath, String pPath, String pDir, ArrayList<String> pExclude) throws IOException 
    {
		boolean success = true;
		
		if(mZip == null) return false;
		
		java.io.File d = new java.io.File(pDir);
		byte[] buf = new byte[1024];
		int len;
		
		// A plain file becomes a one-element list; a directory is replaced by its direct children.
		java.io.File[] files = new java.io.File[] { d };
		if(d.isDirectory()) files = d.listFiles();
    
		for(java.io.File f : files) 
		{
	    	if(pExclude != null) 
	    	{
		    	boolean ignore = false;
		    	
		    	for(String regex : pExclude) 
		    	{
		    		if(f.getName().matches(regex)) 
		    		{
		    			ignore = true;
		    			break;
		    		}
		    	}
		    	
		    	if(ignore) continue;
	    	}

			// The absolute path is used, so pPath must be an absolute prefix to be stripped.
			String fileZipName = getZipPathName(pRootPath,pPath,f.getAbsolutePath());
			
			FileInputStream in = null;
			
			try 
			{
				java.io.File f1 = new java.io.File(f.getAbsolutePath());
				ZipEntry zipEntry;

				if(f1.isDirectory()) 
				{
					// The trailing slash marks a directory entry; the recursive call's first
					// putNextEntry closes it before the children are written.
					zipEntry = new ZipEntry(fileZipName + "/");
					zipEntry.setSize(0);
					zipEntry.setTime(f1.lastModified());
					mZip.putNextEntry(zipEntry);
					
					// A failure anywhere in the subtree makes this call report failure too.
					if(!addFile(pRootPath,pPath,f.getAbsolutePath(),pExclude)) success = false;
					mZip.closeEntry();
					continue;
				}
				else 
				{
					in = new FileInputStream(f1);
				}

				BufferedInputStream isr = new BufferedInputStream(in);
				
				zipEntry = new ZipEntry(fileZipName);
				zipEntry.setSize(f1.length());
				zipEntry.setTime(f1.lastModified());
				mZip.putNextEntry(zipEntry);
				
				while((len = isr.read(buf, 0, 1024)) > 0) 
				{
					mZip.write(buf,0,len);
				}
				isr.close();
				in.close();
				mZip.closeEntry();
				zipEntry = null;
			} 
			catch(Exception e) 
			{
				// Only the exception message is logged, without the file path.
				mErrorLog.add(e.getMessage());
				success = false;
				// Closes the file on failure, because the close calls above are skipped by the
				// exception.
				if(in != null) try { in.close(); } catch(IOException x) { }
				continue;
			}
		}
		return success;
    }
    
    // Adds a special message to the error log.
    void addMessage(String pMsg) 
    {
    	mErrorLog.add(pMsg);
    }
    
    public static String getZipPathName(String pRootPath, String pPath, String pFileName) 
	{
		// Normalizes Windows separators first so that the prefix and slash checks below work on
		// forward slashes.
		String zipName = pFileName.replaceAll("\\\\","/"); // replace backslashes with forward slashes
		// The check is a plain string prefix, so pPath "/data" also turns "/database/x" into
		// "base/x".
		if(zipName.startsWith(pPath)) zipName = zipName.substring(pPath.length());
		// Do not allow any leading slashes
		if(zipName.startsWith("/")) zipName = zipName.substring(1);
		zipName = pRootPath + "/" + zipName;
		// With an empty root, "/" + "x" becomes "x", so entries never start with a slash.
		if(zipName.startsWith("/")) zipName = zipName.substring(1);
		return zipName;
	}
}
