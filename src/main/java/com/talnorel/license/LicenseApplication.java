/*
 * Boots the license center as a Spring Boot service that registers with service discovery, runs
 * scheduled tasks, binds LicenseProperties from configuration and scans every component under
 * com.talnorel.
 */
package com.talnorel.license;

import com.talnorel.license.properties.LicenseProperties;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.cloud.client.discovery.EnableDiscoveryClient;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.data.mongodb.repository.config.EnableMongoRepositories;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * 许可证中心启动程序
 */
@EnableDiscoveryClient
@EnableScheduling
@EnableMongoRepositories(basePackages = "com.talnorel.license.repository")
@EnableConfigurationProperties(LicenseProperties.class)
@SpringBootApplication(exclude = DataSourceAutoConfiguration.class)
@ComponentScan(basePackages = {"com.talnorel"})
public class LicenseApplication {
    // DataSource auto-configuration is excluded, so startup needs no JDBC database; persistence
    // goes through the Mongo repositories under com.talnorel.license.repository.
    public static void main(String[] args) {
        SpringApplication.run(LicenseApplication.class, args);
        // Reached only after SpringApplication.run returns with a started context, so a startup
        // failure throws before this banner is printed and the banner confirms the context came
        // up.
        System.out.println("(♥◠‿◠)ﾉﾞ  许可证服务启动成功   ლ(´ڡ`ლ)ﾞ");
    }
}
