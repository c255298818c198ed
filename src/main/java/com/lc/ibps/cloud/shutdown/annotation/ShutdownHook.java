package com.lc.ibps.cloud.shutdown.annotation;

import com.lc.ibps.cloud.shutdown.runtime.HookThread;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 主要用于监听停服等事件并执行相关操作，如发送邮件等 <br>
 * 在启动类中增加 @ShutdownHook,默认将执行 HookThread
 *
 * @see HookThread
 */
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Inherited
public @interface ShutdownHook {

	/**
	 * 服务停服：
	 * @return 指定的类，需要继承{@see HookThread}.
	 */
	Class<?> hook() default HookThread.class;
}
