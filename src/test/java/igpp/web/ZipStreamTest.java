package igpp.web;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

import com.sun.net.httpserver.HttpServer;

class ZipStreamTest 
{
	@TempDir
	Path mDir;
	
	static Map<String,String> unzip(byte[] pZip) throws IOException 
	{
		Map<String,String> entries = new HashMap<String,String>();
		try(ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(pZip))) 
		{
			for(ZipEntry e; (e = in.getNextEntry()) != null; ) entries.put(e.getName(),new String(in.readAllBytes()));
		}
		return entries;
	}
	
	static String entryEndingWith(Map<String,String> pEntries, String pEnd) 
	{
		return pEntries.entrySet().stream().filter(e -> e.getKey().endsWith(pEnd)).findFirst().orElseThrow().getValue();
	}
	
	// Runs the command line and returns what it printed.
	static String runMain(String... pArgs) 
	{
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed,true));
		try 
		{
			ZipStream.main(pArgs);
		} 
		finally 
		{
			System.setOut(out);
		}
		return printed.toString();
	}
	
	@Test
	void commandLineZipsFoldersAndFilesAndLogsMissingOnes() throws IOException 
	{
		Files.createDirectories(mDir.resolve("dir/sub"));
		Files.writeString(mDir.resolve("dir/sub/b.txt"),"bee");
		Files.writeString(mDir.resolve("a.txt"),"ay");
		Path zip = mDir.resolve("out.zip");
		
		runMain(zip.toString(),mDir.resolve("dir").toString(),mDir.resolve("a.txt").toString(),mDir.resolve("missing.txt").toString());
		
		Map<String,String> entries = unzip(Files.readAllBytes(zip));
		assertEquals("bee",entryEndingWith(entries,"/dir/sub/b.txt"));
		assertEquals("ay",entryEndingWith(entries,"/a.txt"));
		assertTrue(entries.get("error.txt").contains("missing.txt"));
		
		assertTrue(runMain(zip.toString()).contains("Proper usage"));
		
		// -v before the zip name, as the usage text shows it
		Path verbose = mDir.resolve("verbose.zip");
		runMain("-v",verbose.toString(),mDir.resolve("a.txt").toString());
		assertEquals("ay",entryEndingWith(unzip(Files.readAllBytes(verbose)),"/a.txt"));
	}
	
	@Test
	void addSkipsExcludedNames() throws IOException 
	{
		Files.writeString(mDir.resolve("keep.txt"),"k");
		Files.writeString(mDir.resolve("skip.log"),"s");
		Files.createDirectories(mDir.resolve("sub/deep"));
		Files.writeString(mDir.resolve("sub/in.txt"),"i");
		Files.writeString(mDir.resolve("sub/deep/out.log"),"o");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipStream zip = new ZipStream(bytes);
		zip.add("r",mDir.toString(),new ArrayList<String>(List.of(mDir + "/keep.txt",mDir + "/skip.log",mDir + "/sub")),new ArrayList<String>(List.of(".*\\.log")));
		zip.close();
		
		assertEquals(Map.of("r/keep.txt","k","r/sub/in.txt","i","r/sub/deep/",""),unzip(bytes.toByteArray()));
	}
	
	@Test
	void addFetchesHttpUrlsAndLogsRefusedOnes() throws IOException 
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1",0),0);
		server.createContext("/data/page.txt",exchange -> {
			byte[] body = "served".getBytes();
			exchange.sendResponseHeaders(200,body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try 
		{
			ZipStream zip = new ZipStream(bytes);
			zip.add("r","/data",base + "/data/page.txt");
			zip.add("r","",base + "/none.txt");
			zip.close();
		} 
		finally 
		{
			server.stop(0);
		}
		
		Map<String,String> entries = unzip(bytes.toByteArray());
		assertEquals("served",entries.get("r/page.txt"));
		assertTrue(entries.get("error.txt").contains(base + "/none.txt"));
	}
	
	@Test
	void commandLineFetchesFtpFilesAndPrintsTheDialogue() throws IOException 
	{
		FakeFtpServer server = new FakeFtpServer();
		server.setServerControlPort(0);
		server.addUserAccount(new UserAccount("user","pass","/"));
		UnixFakeFileSystem fileSystem = new UnixFakeFileSystem();
		fileSystem.add(new FileEntry("/pub/a.txt","ftp bytes"));
		server.setFileSystem(fileSystem);
		server.start();
		String base = "ftp://user:pass@localhost:" + server.getServerControlPort();
		Path zip = mDir.resolve("out.zip");
		String printed;
		try 
		{
			printed = runMain(zip.toString(),"-v",base + "/pub/a.txt",base + "/pub/none.txt");
		} 
		finally 
		{
			server.stop();
		}
		
		Map<String,String> entries = unzip(Files.readAllBytes(zip));
		assertEquals("ftp bytes",entryEndingWith(entries,"/pub/a.txt"));
		assertTrue(entries.get("error.txt").contains("550"));
		assertTrue(printed.contains("RETR /pub/a.txt"));
	}
	
	@Test
	void toHttpServletResponseSendsAnAttachment() throws IOException 
	{
		Files.writeString(mDir.resolve("a.txt"),"ay");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		HttpServletResponse response = mock(HttpServletResponse.class);
		when(response.getOutputStream()).thenReturn(new ServletOutputStream() 
		{
			public boolean isReady() { return true; }
			public void setWriteListener(WriteListener pListener) { }
			public void write(int pByte) { bytes.write(pByte); }
		});
		
		ZipStream.toHttpServletResponse(response,"report",new ArrayList<String>(List.of(mDir + "/a.txt")));
		
		verify(response).setHeader("Content-disposition","attachment; filename=report.zip");
		verify(response).setContentType("application/x-zip-compressed");
		assertEquals("ay",entryEndingWith(unzip(bytes.toByteArray()),"/a.txt"));
	}
	
	@Test
	void addTextFileAndSetComment() throws IOException 
	{
		Path path = mDir.resolve("text.zip");
		ZipStream zip = new ZipStream(path.toString());
		zip.addTextFile("notes.txt","some text");
		zip.setComment("a comment");
		zip.close();
		
		try(ZipFile file = new ZipFile(path.toFile())) 
		{
			assertEquals("a comment",file.getComment());
			assertEquals("some text",new String(file.getInputStream(file.getEntry("notes.txt")).readAllBytes()));
		}
	}
}
