/*
 * Starts the gateway as a Spring Cloud application with Hystrix and scheduling enabled, and binds
 * the authentication skip-URL properties from configuration.
 */
package org.talvefen.gateway;

import org.talvefen.core.launch.BladeApplication;
import org.talvefen.gateway.props.AuthProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.cloud.client.SpringCloudApplication;
import org.springframework.cloud.netflix.hystrix.EnableHystrix;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * 网关启动器
 *
 */
@EnableHystrix
@EnableScheduling
@SpringCloudApplication
@EnableConfigurationProperties(AuthProperties.class)
public class GateWayApplication {

	public static void main(String[] args) {
		// Launches through BladeApplication under the application name blade-gateway and passes
		// the command-line arguments on.
		BladeApplication.run("blade-gateway", GateWayApplication.class, args);
	}

}
