package org.talvefen.core.launch;

import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * 项目启动器
 *
 */
public class BladeApplication {

	/**
	 * 以应用名 appName 启动 source 所在的 Spring 应用
	 *
	 * @param appName 应用名（spring.application.name）
	 * @param source  启动类
	 * @param args    命令行参数
	 * @return 应用上下文
	 */
	public static ConfigurableApplicationContext run(String appName, Class<?> source, String... args) {
		System.setProperty("spring.application.name", appName);
		return SpringApplication.run(source, args);
	}

}
