/*
 * Servlet filter that admits or rejects requests by client IP. It resolves the caller's address
 * through RequestUtil and passes the request on when no whitelist is configured or the address is
 * on the whitelist. Otherwise it ends the chain by writing an illegal-request APIResult as JSON.
 * getOrder reports 1, after GatewayFilter's 0 and LogFilter's -1 when Spring orders the filters by
 * value.
 */
package com.lc.ibps.cloud.filter;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.cloud.config.ClientIpConfig;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.utils.RequestUtil;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.Ordered;

/**
 * 白名单过滤器
 */
public class ClientWhiteIpFilter implements Filter, Ordered {
	
	private final static Logger logger = LoggerFactory.getLogger(ClientWhiteIpFilter.class);
	@Autowired
	private ClientIpConfig ipConfig;

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		logger.debug("clientWhiteIpFilter initial.");
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest httpRequest = (HttpServletRequest) request;
		HttpServletResponse httpResponse = (HttpServletResponse) response;
		// Encodings are set before anything reads parameters or writes the body, because the
		// servlet API ignores them after that point.
		httpRequest.setCharacterEncoding("UTF-8");
		httpResponse.setCharacterEncoding("UTF-8");
		
		String ip = RequestUtil.getIpAddr(httpRequest);
		logger.debug("client white ip filter.");
		logger.debug("request ip is {}.", ip);
		// A null or empty whitelist turns the check off and lets every address through; the early
		// return keeps isWhite from being consulted at all.
		if (BeanUtils.isEmpty(ipConfig.getWhite())) {
			logger.debug("execute next filter.");
			chain.doFilter(request, response);
			return;
		}
		if (ipConfig.isWhite(ip)) {
			logger.debug("execute next filter.");
			chain.doFilter(request, response);
		} else {
			// The chain is not called for rejected addresses and no status code is set here, so
			// only the JSON body, with the ILLEGAL_REQUEST code and text, tells the caller the
			// request was refused.
			APIResult<Void> result = new APIResult<Void>();
			result.setState(StateEnum.ILLEGAL_REQUEST.getCode());
			result.setMessage(StateEnum.ILLEGAL_REQUEST.getText());
			result.setCause(StateEnum.ILLEGAL_REQUEST.getText());
			logger.error("{}:{}", result.getCause(), ip);
			response.setContentType("application/json;charset=UTF-8");
			response.getWriter().print(result.toString());
			response.getWriter().flush();
		}
	}

	@Override
	public void destroy() {
	}
	
	@Override
	public int getOrder() {
		return 1;
	}

}
