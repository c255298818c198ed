/*
 * Sends a shutdown notice by email. execute builds an SMTP account from MailProperties, splits the
 * recipients, and writes a subject from the app id, name, IP and port plus a body stamped with the
 * current time. It writes the body to a temp file under /tmp/stack/, sends it as both text and
 * attachment, then deletes the file. Missing mail properties or a blank recipient list end the
 * call with no mail and no file.
 */
package com.lc.ibps.cloud.shutdown.runtime.spi.impl;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.extra.mail.MailAccount;
import cn.hutool.extra.mail.MailUtil;

import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.cloud.config.ApplicationConfig;
import com.lc.ibps.cloud.config.MailProperties;
import com.lc.ibps.cloud.shutdown.runtime.spi.HookService;

import java.io.File;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * <pre>
 * 描述：通过邮件发送停服通知的实现，通知内容同时写入临时文件并作为附件发送
 * </pre>
 */
public class MailHookService implements HookService {
	private static final Logger logger = LoggerFactory.getLogger(MailHookService.class);
	private static final String TYPE = "mail";

	public MailHookService() {

	}

	@Override
	public String type() {
		return TYPE;
	}

	@Override
	public void execute(ApplicationConfig appConfig, MailProperties mailProperties) {

		// mailProperties is null when HookThread was built with only the application config.
		if (BeanUtils.isEmpty(mailProperties)) {
			logger.warn("mail setting is null.");
			return;
		}

		MailAccount mailAccount = new MailAccount();
		mailAccount.setHost(mailProperties.getHost());
		mailAccount.setPort(mailProperties.getPort());
		mailAccount.setFrom(mailProperties.getMailAddress());
		mailAccount.setUser(mailProperties.getUsername());
		mailAccount.setPass(mailProperties.getPassword());

		String hookNotifyTos = mailProperties.getNotifyTo();
		// Returning here, before the temp file exists, leaves nothing to clean up.
		if (StrUtil.isBlank(hookNotifyTos)) {
			return;
		}

		List<String> hookNotifyToList = splitAddress(hookNotifyTos);

		for (String hookNotifyTo : hookNotifyToList) {
			logger.debug("Hook notify to email {}!", hookNotifyTo);
		}

		StringBuilder subject = new StringBuilder();
		subject.append("IBPS服务【").append(appConfig.getId()).append(":").append(appConfig.getName()).append(":")
				.append(appConfig.getIpAddress()).append(":").append(appConfig.getPort()).append("】已下线！！！");

		StringBuilder content = new StringBuilder();
		content.append(subject).append("\t\n").append("下线时间：").append(DateUtil.now()).append("\t\n").append("请及时处理！")
				.append(DateUtil.now()).append("\t\n");
		File stackFileDir = new File("/tmp/stack/");
		FileUtil.mkdir(stackFileDir);
		// Each call gets its own file named ibps-v3-….log, so concurrent notices do not overwrite
		// each other.
		File stackFile = FileUtil.createTempFile("ibps-v3-", ".log", stackFileDir, true);
		FileUtil.writeString(content.toString(), stackFile, "UTF-8");

		try {
			// false sends the body as plain text. Send errors are only logged, so the file
			// deletion below still runs.
			MailUtil.send(mailAccount, hookNotifyToList, subject.toString(), content.toString(), false, stackFile);
		} catch (Exception e) {
			logger.warn("{}", e.getMessage());
		}
		FileUtil.del(stackFile);
	}

	/**
	 * 拆分邮箱地址。
	 * 
	 * @param addresses 以逗号或分号分隔的邮箱地址
	 * @return 邮箱地址列表
	 */
	private List<String> splitAddress(String addresses) {
		if (StrUtil.isBlank(addresses)) {
			return null;
		}

		List<String> result;
		// Commas are checked first, so "a@x;b@y,c@z" splits only on commas and leaves "a@x;b@y" as
		// one entry.
		if (StrUtil.contains(addresses, ',')) {
			result = StrUtil.splitTrim(addresses, ',');
		} else if (StrUtil.contains(addresses, ';')) {
			result = StrUtil.splitTrim(addresses, ';');
		} else {
			// A single address without separators becomes a one-element list, untrimmed.
			result = CollUtil.newArrayList(addresses);
		}
		return result;
	}

}
