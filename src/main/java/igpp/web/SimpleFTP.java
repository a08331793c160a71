package igpp.web;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.net.PrintCommandListener;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

/**
 * A small FTP client, built on Apache Commons Net, that fetches files in binary
 * mode over a passive connection. A refused step throws an IOException that
 * carries the server's reply.
 */
public class SimpleFTP 
{
	private FTPClient mFTP = new FTPClient();
	private boolean mVerboseMode = false;
	
	// In verbose mode the dialogue with the server is printed to System.out.
	public void setVerboseMode(boolean pVerboseMode) 
	{
		mVerboseMode = pVerboseMode;
	}
	
	// A port below 0 means 21; a null user logs in as "anonymous".
	public void connect(String pHost, int pPort, String pUser, String pPass) throws IOException 
	{
		if(mVerboseMode) mFTP.addProtocolCommandListener(new PrintCommandListener(System.out,true));
		
		mFTP.connect(pHost,pPort < 0 ? FTP.DEFAULT_PORT : pPort);
		check(FTPReply.isPositiveCompletion(mFTP.getReplyCode()));
		check(mFTP.login(pUser == null ? "anonymous" : pUser,pPass));
		check(mFTP.setFileType(FTP.BINARY_FILE_TYPE));
		mFTP.enterLocalPassiveMode();
	}
	
	public void getFile(String pRemotePath, OutputStream pOut) throws IOException 
	{
		check(mFTP.retrieveFile(pRemotePath,pOut));
	}
	
	public boolean isConnected() 
	{
		return mFTP.isConnected();
	}
	
	public void disconnect() throws IOException 
	{
		try 
		{
			mFTP.logout();
		} 
		finally 
		{
			mFTP.disconnect();
		}
	}
	
	private void check(boolean pSuccess) throws IOException 
	{
		if(!pSuccess) throw new IOException(mFTP.getReplyString().trim());
	}
}
