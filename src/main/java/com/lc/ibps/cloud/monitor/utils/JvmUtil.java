/*
 * Logs the running JVM's name, version, heap figures and uptime, all read from the platform
 * management beans.
 */
package com.lc.ibps.cloud.monitor.utils;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.lang.management.RuntimeMXBean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JVM 信息
 */
public class JvmUtil {
	private static final Logger logger = LoggerFactory.getLogger(JvmUtil.class);

	public static void jvm() {
		RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
		MemoryUsage heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
		logger.info("JVM name ==> {}.", runtime.getVmName());
		logger.info("JVM version ==> {}.", runtime.getSpecVersion() + " (" + runtime.getVmVersion() + ")");
		// Shifting right by 20 divides the byte count by 1,048,576 and drops the remainder, e.g.
		// 3,145,727 bytes logs as 2M; an undefined max heap is -1 and stays -1 after the shift.
		logger.info("JVM heap ==> used {}M, committed {}M, max {}M.", heap.getUsed() >> 20, heap.getCommitted() >> 20, heap.getMax() >> 20);
		logger.info("JVM uptime ==> {}ms.", runtime.getUptime());
	}
}
