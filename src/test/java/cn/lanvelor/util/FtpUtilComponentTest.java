/*
 * Tests the two upload methods of FtpUtilComponent against a real embedded Apache FtpServer
 * listening on 127.0.0.1. A free port is picked once when the class loads. It is given to the
 * Spring context as magic.export.ftp-port, and the server's listener binds to the same port. The
 * server user takes its name and password from the FtpProperties bean, and its home is a temp
 * directory, so each test checks its result by reading files straight from disk. One test instance
 * per class lets the non-static @BeforeAll and @AfterAll start the server before all tests and
 * stop it after them.
 */
package cn.lanvelor.util;

import cn.lanvelor.properties.FtpProperties;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;

import javax.annotation.Resource;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Boots the context as ProjectApplication does, against an embedded Apache FtpServer on loopback.
 */
@SpringBootTest
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class FtpUtilComponentTest {

    private static final int FTP_PORT = freePort();

    @Resource
    private FtpUtilComponent ftpUtilComponent;
    @Resource
    private FtpProperties ftpProperties;

    /**
     * ftp 用户目录 and local files
     */
    @TempDir
    static File ftpHome;
    @TempDir
    static File localDir;

    private FtpServer ftpServer;

    @DynamicPropertySource
    static void ftpPort(DynamicPropertyRegistry registry) {
        // The supplier returns the same FTP_PORT the listener uses, so this setting replaces any
        // configured port for the test context.
        registry.add("magic.export.ftp-port", () -> FTP_PORT);
    }

    @BeforeAll
    void startFtpServer() throws Exception {
        BaseUser user = new BaseUser();
        user.setName(ftpProperties.getFtpUser());
        user.setPassword(ftpProperties.getFtpPass());
        user.setHomeDirectory(ftpHome.getAbsolutePath());
        // Without WritePermission the server refuses STOR, and every successful upload assertion
        // would fail.
        user.setAuthorities(Arrays.asList(new WritePermission()));
        FtpServerFactory serverFactory = new FtpServerFactory();
        // No user properties file is configured, so the user manager starts empty; save then adds
        // the one user built above.
        serverFactory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
        serverFactory.getUserManager().save(user);
        ListenerFactory listenerFactory = new ListenerFactory();
        listenerFactory.setServerAddress("127.0.0.1");
        listenerFactory.setPort(FTP_PORT);
        serverFactory.addListener("default", listenerFactory.createListener());
        ftpServer = serverFactory.createServer();
        ftpServer.start();
    }

    @AfterAll
    void stopFtpServer() {
        ftpServer.stop();
    }

    @Test
    void uploadFileStoresEachFileUnderItsNameInTheDirectory() throws IOException {
        // Made directly under the FTP home, so the remote path /报表 maps to this folder.
        new File(ftpHome, "报表").mkdir();
        assertTrue(ftpUtilComponent.uploadFile("/报表",
                Arrays.asList(localFile("daily.csv", "a,b"), localFile("中文明细.txt", "明细"))));
        // Files.readString decodes UTF-8, so matching content under the Chinese file names shows
        // that names and bytes arrived intact.
        assertEquals("a,b", Files.readString(new File(ftpHome, "报表/daily.csv").toPath()));
        assertEquals("明细", Files.readString(new File(ftpHome, "报表/中文明细.txt").toPath()));
    }

    @Test
    void uploadToFtpStoresTheFileUnderAChineseNameInAChineseDirectory() throws IOException {
        new File(ftpHome, "汇总").mkdir();
        assertTrue(ftpUtilComponent.uploadToFtp("/汇总", "汇总报表.xlsx", localFile("report.xlsx", "总计")));
        assertEquals("总计", Files.readString(new File(ftpHome, "汇总/汇总报表.xlsx").toPath()));
    }

    @Test
    void uploadsReportFalseWhenNothingIsStored() throws IOException {
        // This file is never created, so there is nothing to send.
        File missing = new File(localDir, "missing.txt");
        assertFalse(ftpUtilComponent.uploadFile("/", Arrays.asList(missing)));
        assertFalse(ftpUtilComponent.uploadToFtp("/", "missing.txt", missing));
        File file = localFile("wrong-pass.txt", "x");
        // a remote directory that does not exist, and a name the server refuses (a directory there)
        assertFalse(ftpUtilComponent.uploadFile("/不存在", Arrays.asList(file)));
        assertFalse(ftpUtilComponent.uploadToFtp("/不存在", "wrong-pass.txt", file));
        // A directory named refused.txt sits where the upload would go, so the server refuses to
        // store the file under that name.
        new File(ftpHome, "refused.txt").mkdir();
        assertFalse(ftpUtilComponent.uploadFile("/", Arrays.asList(localFile("refused.txt", "x"))));
        String ftpPass = ftpProperties.getFtpPass();
        // The test expects the component to use this changed value on its next login; the finally
        // block restores it because the bean is shared with the other tests in the context.
        ftpProperties.setFtpPass("wrong");
        try {
            assertFalse(ftpUtilComponent.uploadFile("/", Arrays.asList(file)));
            assertFalse(ftpUtilComponent.uploadToFtp("/", "wrong-pass.txt", file));
        } finally {
            ftpProperties.setFtpPass(ftpPass);
        }
    }

    private File localFile(String name, String content) throws IOException {
        // Creates or overwrites the file in UTF-8 and returns it as a File for the upload calls.
        return Files.writeString(new File(localDir, name).toPath(), content).toFile();
    }

    private static int freePort() {
        // Port 0 makes the OS choose an unused port; try-with-resources closes the socket so the
        // FTP listener can bind that port later.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
