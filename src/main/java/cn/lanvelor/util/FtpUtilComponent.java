/*
 * Uploads local files to the FTP server described by FtpProperties. Both public methods create a
 * new FTPClient, log in through connectServer, change to the given remote directory, switch to
 * binary passive transfers, store each file under its name and then disconnect. Each returns true
 * only when login, the directory change and every store succeed. uploadFile sends a list of files
 * with a UTF-8 control encoding. uploadToFtp sends one file and re-encodes the path and name into
 * serverCharset after asking the server to enable UTF-8.
 */
package cn.lanvelor.util;

import cn.lanvelor.properties.FtpProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

import javax.annotation.Resource;

import lombok.Data;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * @Description: ftpUtils
 */
@Data
@Component
public class FtpUtilComponent {

    private static final Logger log = LoggerFactory.getLogger(FtpUtilComponent.class);

    @Resource
    private FtpProperties ftpProperties;

    /**
     * LOCAL_CHARSET 客户端 编码集
     * Static and shared by every call: once a server accepts OPTS UTF8 it stays "UTF-8" for all
     * later uploads.
     */
    private static String LOCAL_CHARSET="GBK";

    /**
     * connection ftp-server
     * @param ftpClient
     */
    private boolean connectServer(FTPClient ftpClient){
        // Returns false if connect throws, because isSuccess stays false.
        boolean isSuccess=false;
        try {
            ftpClient.connect(ftpProperties.getFtpIp(), ftpProperties.getFtpPort());
            isSuccess = ftpClient.login(ftpProperties.getFtpUser(), ftpProperties.getFtpPass());
            // A rejected login disconnects here, so callers that get false have no open socket to
            // close.
            if(!isSuccess){
                ftpClient.disconnect();
            }
        } catch (IOException e) {
            log.error("连接ftp服务器失败 参数 {} 异常{}",ftpProperties.getFtpIp() + ":" + ftpProperties.getFtpPort(),e);
        }
        return isSuccess;
    }

    /**
     *  upload
     * @param remotePath 上传路径
     * @param fileList 上传文件列表
     */
    public boolean uploadFile(String remotePath, List<File> fileList) throws IOException {
        /**
         * ftp-client
         */
        FTPClient ftpClient = new FTPClient();
        // commons-net fixes the control channel's charset on connect, so it is set before connecting
        ftpClient.setControlEncoding("UTF-8");
        FileInputStream fileInputStream=null;
        // When connecting or login fails, the try block is skipped and false is returned with
        // nothing left to disconnect.
        boolean upload = connectServer(ftpClient);
        if(upload){
            try {
                /**
                 * 设置 上传路径
                 */
                if(!ftpClient.changeWorkingDirectory(remotePath)){
                    // Returning from inside the try still runs the finally block, so the client
                    // disconnects.
                    return false;
                }
                ftpClient.setBufferSize(1024);
                // Binary type sends the file bytes unchanged, with no line-ending conversion.
                ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE);
                // In passive mode the client opens each data connection to an address the server
                // announces.
                ftpClient.enterLocalPassiveMode();
                for (File fileItem : fileList) {
                    /**
                     * 读 取本地文件
                     */
                    fileInputStream = new FileInputStream(fileItem);
                    /**
                     * 写到 ftp服务器中
                     */
                    upload &= ftpClient.storeFile(fileItem.getName(), fileInputStream);
                    // The same variable is reused for every file. If a store throws before this
                    // close, the finally block closes that stream.
                    fileInputStream.close();
                }
            }catch (IOException e){
                log.error("上传文件异常",e);
                upload=false;
            }finally {
                if (fileInputStream != null) {
                    fileInputStream.close();
                }
                ftpClient.disconnect();
            }
        }
        return upload;
    }

    /**
     * upload 一个文件到ftp
     */
    public boolean uploadToFtp(String remotePath,String fileName , File file) throws IOException {
        FTPClient ftpClient = new FTPClient();
        boolean upload = connectServer(ftpClient);
        if(upload){
            try {
                // A positive completion is any 2xx reply to OPTS UTF8 ON.
                if(FTPReply.isPositiveCompletion(ftpClient.sendCommand("OPTS UTF8", "ON"))){
                    LOCAL_CHARSET="UTF-8";
                }
                // After connect this changes nothing: the control channel keeps the ISO-8859-1 it
                // connected with, so the path and name below go out as the LOCAL_CHARSET bytes they hold.
                ftpClient.setControlEncoding(LOCAL_CHARSET);
                // The name's bytes in LOCAL_CHARSET are reread as serverCharset characters. With
                // ISO-8859-1 each byte becomes one char, so a two-character GBK name of four bytes
                // becomes four chars.
                String newFileName = new String(fileName.getBytes(LOCAL_CHARSET),ftpProperties.getServerCharset());
                // The remote path is re-encoded the same way, and a failed change returns false
                // after the finally block disconnects.
                if(!ftpClient.changeWorkingDirectory(new String(remotePath.getBytes(LOCAL_CHARSET),ftpProperties.getServerCharset()))){
                    return false;
                }
                ftpClient.setBufferSize(1024);
                ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE);
                ftpClient.enterLocalPassiveMode();
                // Try-with-resources closes the stream even when storeFile throws.
                try (FileInputStream inputStream = new FileInputStream(file)) {
                    upload= ftpClient.storeFile(newFileName, inputStream);
                }
                log.info("{} 文件导入 {} 路径 成功",fileName,remotePath);
            }catch (IOException e){
                log.error("{} 文件导入 {} 路径 失败{}",fileName,remotePath,e);
                upload=false;
            }finally {
                // Disconnect runs on success, on an early return and after a caught IOException.
                ftpClient.disconnect();
            }
        }
        return upload ;
    }
}
