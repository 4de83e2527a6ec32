/*
 * Holds FTP connection settings, bound by Spring from keys under magic.export through the setters
 * Lombok generates. remotePath and serverCharset keep the defaults shown unless configured. The
 * upload component reads them on each connect.
 */
package cn.lanvelor.properties;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * @Description: ftp-properties
 */
@Data
@Component
@ConfigurationProperties("magic.export")
public class FtpProperties {

    /**
     * ftp参数
     */
    private String ftpIp;
    private Integer ftpPort;
    private String ftpUser;
    private String ftpPass;

    /**
     * ftp 默认路径
     */
    private String remotePath = "/magic";

    /**
     * ftp服务器字符集
     */
    private String serverCharset = "ISO-8859-1" ;

}
