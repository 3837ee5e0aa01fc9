/*
 * Wraps FastDFS client calls to upload bytes, delete by group and name or by a single file id,
 * download to a local file, bundle several attachments into one zip, and look up a file's source
 * address. Each public method re-reads the client config into ClientGlobal, opens a tracker
 * connection, builds a storage client from it, and closes the tracker connection in its finally
 * block; errors are logged and rethrown. For the zip, downloadFiles hands the list to
 * MyStorageClient, which streams each stored file straight from the storage socket into a zip
 * entry, or writes a shortcut entry for url-type items. Across those per-item calls it shares the
 * inherited errno and storageServer fields.
 */
package com.fenmelix.cloud.base.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.csource.common.MyException;
import org.csource.common.NameValuePair;
import org.csource.fastdfs.ClientGlobal;
import org.csource.fastdfs.FileInfo;
import org.csource.fastdfs.ProtoCommon;
import org.csource.fastdfs.StorageClient;
import org.csource.fastdfs.StorageClient1;
import org.csource.fastdfs.StorageServer;
import org.csource.fastdfs.TrackerClient;
import org.csource.fastdfs.TrackerServer;

public class FastDFSClient {

	private static Logger log = Logger.getLogger(FastDFSClient.class);

    /**
     * upload file by byte array
     */
    public String[] upload(byte[] fileBuff, String extName, NameValuePair[] metaList) throws Exception {
    	
    	// Both are declared outside the try so the finally block can close whatever was opened
    	// before a failure.
    	TrackerServer trackerServer = null;
		StorageServer storageServer = null;
		
        try {
        	String conf = getFdsfClientConfPath();  
            // Runs on every call and must come before the TrackerClient is built, because the
            // default TrackerClient takes its tracker list from the global settings this sets.
            ClientGlobal.init(conf);

            // 创建TrackerClient和TrackerServer实例，采用默认参数
            TrackerClient trackerClient = new TrackerClient();  
            trackerServer = trackerClient.getConnection();  
            
            // 连接Storage Server (创建StorageClient实例只需要TrackerServer即可, StorageServer参数可为null) 
            storageServer = trackerClient.getStoreStorage(trackerServer);

            // 创建StorageClient实例
            StorageClient storageClient = new StorageClient(trackerServer, storageServer);  
            
            // 获取storageServer的地址
            String storageIP = storageServer.getInetSocketAddress().getAddress().getHostAddress();

            // 调用StorageClient实例的upload_file方法上传文件。extName为文件的类型。
            String[] result = storageClient.upload_file(fileBuff, extName, metaList);  
            // A null result from upload_file means failure; the client keeps the protocol error
            // code, which goes into the exception message.
            if (result == null) {
            	throw new MyException("upload file fail, error code: " + storageClient.getErrorCode());
            }
            System.out.println("upload result:" + storageIP + " " + result[0] + " " +result[1]);  
            // Result order is group name, remote file name, then the storage server's address.
            return new String[]{result[0], result[1], storageIP};
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw e;
        } finally {
        	// Each close has its own try, so a failing tracker close still lets the storage
        	// connection be closed.
        	try {
				if(trackerServer != null){
					trackerServer.close();
					trackerServer = null;
				}
			} catch (IOException e) {
				log.error(e.getMessage(), e);
			}
            try {
				if(storageServer != null){
					storageServer.close();
					storageServer = null;
				}
			} catch (IOException e) {
				log.error(e.getMessage(), e);
			}
        }
    }
    
    /**
     * delete file from server
     * @param groupName
     * @param fileStorageName
     * @throws Exception
     */
    public int delete(String groupName, String fileStorageName) throws Exception {
    	
        TrackerServer trackerServer = null;
        
        try {
        	String conf = getFdsfClientConfPath();  
            ClientGlobal.init(conf);

            // 创建TrackerClient和TrackerServer实例，采用默认参数
            TrackerClient trackerClient = new TrackerClient();  
            trackerServer = trackerClient.getConnection();  

            // 创建StorageClient实例
            StorageClient storageClient = new StorageClient(trackerServer, null);  

            // delete file by file stroage name
            return storageClient.delete_file(groupName, fileStorageName);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw e;
        } finally {
        	try {
				if(trackerServer != null){
					trackerServer.close();
					trackerServer = null;
				}
			} catch (IOException e) {
				log.error(e.getMessage(), e);
			}
        }
    }
    
    /**
     * delete file from server
     * @param fileId
     * @throws Exception
     */
    public int delete1(String fileId) throws Exception {
    	
        TrackerServer trackerServer = null;
        
        try {
        	String conf = getFdsfClientConfPath();  
            ClientGlobal.init(conf);

            // 创建TrackerClient和TrackerServer实例，采用默认参数
            TrackerClient trackerClient = new TrackerClient();  
            trackerServer = trackerClient.getConnection();  

            // 创建StorageClient实例
            StorageClient1 storageClient = new StorageClient1(trackerServer, null);  

            // delete file by file stroage name
            return storageClient.delete_file1(fileId);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw e;
        } finally {
        	try {
				if(trackerServer != null){
					trackerServer.close();
					trackerServer = null;
				}
			} catch (IOException e) {
				log.error(e.getMessage(), e);
			}
        }
    }
    
    /**
     * download file to a local file
     */
    public int download(String groupName, String fileStorageName, String localFileName) throws Exception {
    	
    	TrackerServer trackerServer = null;
		
        try {
        	String conf = getFdsfClientConfPath();  
            ClientGlobal.init(conf);

            // 创建TrackerClient和TrackerServer实例，采用默认参数
            TrackerClient trackerClient = new TrackerClient();  
            trackerServer = trackerClient.getConnection();  

            // 创建StorageClient实例
            StorageClient storageClient = new StorageClient(trackerServer, null);  

            // download file
            File localFile = new File(localFileName);
            // A missing file gets its parent directories and an empty file created first; an
            // existing directory is rejected with an exception, while an existing regular file is
            // passed on as is.
            if(!localFile.exists()){
            	if(localFile.getParentFile() != null && !localFile.getParentFile().exists()){
            		localFile.getParentFile().mkdirs();
            	}
            	if(!localFile.exists()){
            		localFile.createNewFile();
            	}
            }else{
            	if(localFile.isDirectory()){
            		throw new Exception("传入路径为目录，请传入文件路径");
            	}
            }
            
            // The library's result is returned unchanged, with 0 meaning the download succeeded.
            return storageClient.download_file(groupName, fileStorageName, localFileName);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw e;
        } finally {
        	try {
				if(trackerServer != null){
					trackerServer.close();
					trackerServer = null;
				}
			} catch (IOException e) {
				log.error(e.getMessage(), e);
			}
        }
    }
    
    /**
     * Subclasses StorageClient to use its protected download request, connection and errno
     * members, so a download can be copied into a zip entry without writing a temporary file.
     */
    private class MyStorageClient extends StorageClient
    {
        public MyStorageClient(TrackerServer trackerServer, StorageServer storageServer)
        {
            super(trackerServer, storageServer);
        }

		/**
		 * localFileName[0] is both input and output: it holds the target directory on entry and,
		 * on success, is replaced by the zip's canonical path. A null or empty list creates
		 * nothing and returns errno unchanged.
		 */
		public int downloadFiles(List<AttachmentDto> attList, String[] localFileName) throws IOException,
				MyException {
			if (null != attList && attList.size() > 0) {

				ZipOutputStream zout = null;
				// The zip takes the first attachment's name, or else the last segment of the
				// directory path; for "/data/out" and an empty name this gives
				// "/data/out/out.zip".
				String zipFileName = StringUtils.isEmpty(attList.get(0).getName()) ?
						localFileName[0].substring(localFileName[0].lastIndexOf(File.separatorChar) + 1) : 
						attList.get(0).getName();
				File zipFile = new File(localFileName[0] + File.separator + zipFileName + ".zip");
				File baseDir = new File(localFileName[0]).getCanonicalFile();
				File zipCanonicalFile = zipFile.getCanonicalFile();
				// Canonical paths reject a name that leaves the base directory, such as "../x", or
				// one that resolves to the base directory itself.
				if (!zipCanonicalFile.toPath().startsWith(baseDir.toPath())
						|| zipCanonicalFile.equals(baseDir)) {
					throw new IOException("invalid zip file name: " + zipFileName);
				}

				try {
					if(!zipFile.getParentFile().exists()){
						zipFile.getParentFile().mkdirs();
					}
					zout = new ZipOutputStream(new FileOutputStream(zipFile),
							Charset.forName("UTF-8"));

					int rt = 0;
					// One set serves the whole zip, so a name repeated across attachments gets a
					// numbered suffix instead of clashing.
					Set<String> entryNameSet = new HashSet<>();
					for (AttachmentDto attachmentDto : attList) {
						// The first nonzero code ends the loop; the finally block below still
						// closes the stream and deletes the partial zip.
						if ((rt = doDownload(zout, attachmentDto, entryNameSet)) != 0) {
							return rt;
						}
					}
				} catch (Exception e) {
					log.error(e.getMessage(), e);
					throw e;
				} finally {
					try{
						zout.close();
					}catch (Exception e){
						// EIO is recorded only when no earlier error code is already set.
						if (this.errno == 0) {
							this.errno = ProtoCommon.ERR_NO_EIO;
						}
					}
					// errno holds the code from the last doDownload call, or EIO when closing the zip
					// fails. A nonzero value deletes the unfinished zip instead of reporting its path.
					if (this.errno != 0) {
						zipFile.delete();
					} else {
						localFileName[0] = zipFile.getCanonicalPath();
					}
				}

			}
			return this.errno;
		}

		/**
		 * A name already used gets " (1)", " (2)" and so on before its last dot, or at its end when
		 * it has no dot, so "a.url" becomes "a (1).url".
		 */
		private String uniqueEntryName(String etFileName, Set<String> entryNameSet) {
			if (entryNameSet.contains(etFileName)) {
				int lastDotIndex = etFileName.lastIndexOf('.') < 0 ? etFileName.length() : etFileName.lastIndexOf('.');
				String baseName = etFileName;
				// Counts up until a free name is found: with "a.url" and "a (1).url" taken,
				// "a.url" becomes "a (2).url".
				for (int i = 1; entryNameSet.contains(etFileName); i++) {
					etFileName = baseName.substring(0, lastDotIndex) + " (" + i + ")" + baseName.substring(lastDotIndex);
				}
			}
			return etFileName;
		}

		private int doDownload(ZipOutputStream zout, AttachmentDto dto, Set<String> entryNameSet) throws IOException,
				MyException {
			// A url-type item has no stored file; it becomes a small shortcut text file whose URL
			// line holds the item's address.
			if (StringUtils.isNotBlank(dto.getType()) && "url".equalsIgnoreCase(dto.getType())) {
				//url
				String urlTmpl = "[{000214A0-0000-0000-C000-000000000046}]\r\n" +
						"Prop3=19,2\r\n" +
						"[InternetShortcut]\r\n" +
						"IDList=\r\n" +
						"URL=" + dto.getUrl();
				String etFileName = StringUtils.isEmpty(dto.getFullName()) ? "without name.url" : dto.getFullName();
				// A missing ".url" is appended before the duplicate check, so the check sees the
				// name that goes into the zip.
				if (!etFileName.toLowerCase().endsWith(".url")) {
					etFileName = etFileName + ".url";
				}
				etFileName = uniqueEntryName(etFileName, entryNameSet);
				entryNameSet.add(etFileName);
				zout.putNextEntry(new ZipEntry(etFileName));
				// getBytes() with no argument encodes using the platform's default charset.
				zout.write(urlTmpl.getBytes());
				zout.closeEntry();
				return 0;
			} else {
				// An item with no path is skipped with 0, so the loop goes on to the next item.
				if (StringUtils.isEmpty(dto.getPath())) {
					return 0;
				}
				//file
				String groupName = dto.getPath().substring(0, dto.getPath().indexOf('/'));
				String remoteFileName = dto.getPath().substring(dto.getPath().indexOf('/') + 1);

				InputStream in = null;
				// True means this call opened the storage connection itself, so the finally block
				// closes it after this file.
				boolean bNewConnection = this.newReadableStorageConnection(groupName, remoteFileName);
				Socket storageSocket = this.storageServer.getSocket();

				try
				{
					// Reset so that a code left by an earlier item cannot stand in for this
					// download's result.
					this.errno = 0;
					// Offset 0 and byte count 0 request the whole file.
					send_download_package(groupName, remoteFileName, 0, 0);

					in = storageSocket.getInputStream();
					// An expected length of -1 accepts a body of any length; the header's body_len
					// then tells how many bytes follow.
					ProtoCommon.RecvHeaderInfo header = ProtoCommon.recvHeader(in,
							ProtoCommon.STORAGE_PROTO_CMD_RESP, -1);
					this.errno = header.errno;
					if (header.errno != 0)
					{
						return this.errno;
					}

					// Each read is capped at the bytes still owed, so nothing past this response
					// is taken from the socket.
					byte[] buff = new byte[256 * 1024];
					long remainBytes = header.body_len;
					// Without a full name the remote name is used; its '/' characters become
					// folder levels inside the zip.
					String etFileName = StringUtils.isEmpty(dto.getFullName()) ? remoteFileName : dto.getFullName();
					etFileName = uniqueEntryName(etFileName, entryNameSet);
					entryNameSet.add(etFileName);
					zout.putNextEntry(new ZipEntry(etFileName));
					int bytes;
					while (remainBytes > 0)
					{
						// A -1 from read before body_len bytes have arrived means the connection
						// ended early; the message reports bytes received against bytes expected.
						if ((bytes = in.read(buff, 0, remainBytes > buff.length ? buff.length : (int) remainBytes)) < 0)
						{
							throw new IOException("recv package size " + (header.body_len - remainBytes) + " != " + header.body_len );
						}

						zout.write(buff, 0, bytes);
						remainBytes -= bytes;
					}
					zout.closeEntry();
					return 0;
				}
				catch (IOException ex)
				{
					// On an I/O error a reused connection is closed and dropped, so later calls do
					// not read from a socket left partway through a response.
					if (this.errno == 0)
					{
						this.errno = ProtoCommon.ERR_NO_EIO;
					}

					if (!bNewConnection)
					{
						try
						{
							this.storageServer.close();
						}
						catch (IOException ex1)
						{
							log.error(ex1.getMessage(), ex1);
						}
						finally
						{
							this.storageServer = null;
						}
					}

					try
					{
						if (in != null)
						{
							in.close();
						}
					}
					catch (IOException ex1)
					{
						log.error(ex1.getMessage(), ex1);
					}
					finally
					{
						in = null;
					}

					throw ex;
				}
				finally
				{
					// A connection opened for this file is closed and nulled afterwards, so the
					// next item obtains its own through newReadableStorageConnection.
					if (bNewConnection)
					{
						try
						{
							this.storageServer.close();
						}
						catch (IOException ex1)
						{
							log.error(ex1.getMessage(), ex1);
						}
						finally
						{
							this.storageServer = null;
						}
					}

					try
					{
						if (in != null)
						{
							in.close();
						}
					}
					catch (IOException ex1)
					{
						log.error(ex1.getMessage(), ex1);
					}
					finally
					{
						in = null;
					}
				}
			}
		}
    }
    /**
     * download files into a zip archive
     */
    public int downloadFiles(List<AttachmentDto> attachmentList, String[] localFileName) throws Exception {
    	
    	TrackerServer trackerServer = null;
		
        try {
        	
        	String conf = getFdsfClientConfPath();  
            ClientGlobal.init(conf);

            // 创建TrackerClient和TrackerServer实例，采用默认参数
            TrackerClient trackerClient = new TrackerClient();  
            trackerServer = trackerClient.getConnection();  

            // 创建StorageClient实例
            MyStorageClient storageClient = new MyStorageClient(trackerServer, null);
            
            return storageClient.downloadFiles(attachmentList, localFileName);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw e;
        } finally {
        	try {
				if(trackerServer != null){
					trackerServer.close();
					trackerServer = null;
				}
			} catch (IOException e) {
				log.error(e.getMessage(), e);
			}
        }
    }
    
    /**
     * get file ip from trackerserver by file Name
     * @param groupName
     * @param fileStorageName
     * @throws Exception
     */
    public String getFileAddrIP(String groupName, String fileStorageName) throws Exception {
    	
    	TrackerServer trackerServer = null;
		
        try {
        	String conf = getFdsfClientConfPath();  
            ClientGlobal.init(conf);

            // 创建TrackerClient和TrackerServer实例，采用默认参数
            TrackerClient trackerClient = new TrackerClient();  
            trackerServer = trackerClient.getConnection();  

            // 创建StorageClient实例
            StorageClient storageClient = new StorageClient(trackerServer, null);  

            // get file info
            FileInfo fileInfo = storageClient.get_file_info(groupName, fileStorageName);
            System.out.println(fileInfo);
            
            // The source address is checked against three configured addresses in order; the first
            // one it contains maps to its paired address, and with no match it is returned as is.
            String innerIp = fileInfo.getSourceIpAddr();
            if(innerIp.indexOf(ConfigurationUtil.STORAGE_ONE_SERVER_IP_N) > -1) return ConfigurationUtil.STORAGE_ONE_SERVER_IP_W;
            if(innerIp.indexOf(ConfigurationUtil.STORAGE_TWO_SERVER_IP_N) > -1) return ConfigurationUtil.STORAGE_TWO_SERVER_IP_W;
            if(innerIp.indexOf(ConfigurationUtil.TRACKER_SERVER_IP_N) > -1) return ConfigurationUtil.TRACKER_SERVER_IP_W;
			return innerIp;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw e;
        } finally {
        	try {
				if(trackerServer != null){
					trackerServer.close();
					trackerServer = null;
				}
			} catch (IOException e) {
				log.error(e.getMessage(), e);
			}
        }
    }
    
    private String getFdsfClientConfPath(){
    	// The path comes from ConfigurationUtil and is printed each time it is read.
    	String confPath = ConfigurationUtil.FDFS_CLIENT_CONF_PATH;
		System.out.println("fdfs client conf path:" + confPath);
		return confPath;
    }
    
    public String getFdsfClientConfPort(){
    	// Reads the storage HTTP port from ConfigurationUtil and prints it; no method here calls
    	// it.
    	String confPort = ConfigurationUtil.FDFS_STORAGE_HTTP_PORT;
		System.out.println("fdfs client conf port:" + confPort);
		return confPort;
    }

    public static void main(String[] args) {
    }
    
    /**
     * Reassigning ff changes only the local copy, while aa[0] = "22" is seen by the caller because
     * both refer to the same array.
     */
    public static void test1(String ff, String[] aa){
    	ff = "22";
    	aa[0] = "22";
    }
}
