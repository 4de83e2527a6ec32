/*
 * Starts the Spring application with the command-line arguments, creating the context that binds
 * the FTP settings and provides the upload component.
 */
package cn.lanvelor;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Component scanning starts at package cn.lanvelor.
 */
@SpringBootApplication
public class ProjectApplication {

	public static void main(String[] args) {
		SpringApplication.run(ProjectApplication.class, args);
	}

}
