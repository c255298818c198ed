/*
 * Lowest-order (-1) request filter that sets up per-thread request context and the logging MDC
 * before the rest of the chain runs, then tears all of it down in a finally block. It binds the
 * servlet request and response into RequestContext and Spring's RequestContextHolder and assigns a
 * fresh span id. It fills the MDC with client and server addresses, the trace id, URL, method,
 * headers and parameters. Clearing every thread-bound holder afterwards keeps a pooled thread from
 * carrying one request's state into the next.
 */
package com.lc.ibps.cloud.filter;

import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.LogUtil;
import com.lc.ibps.base.core.util.ThreadContextUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.id.UniqueIdUtil;
import com.lc.ibps.base.saas.context.TenantContext;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.base.web.context.RequestContext;
import com.lc.ibps.cloud.config.ApplicationConfig;
import com.lc.ibps.cloud.request.RequestLocal;
import com.lc.ibps.cloud.util.MDCUtil;
import com.lc.ibps.cloud.utils.RequestUtil;
import com.lc.ibps.cloud.utils.SecrectUtil;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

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
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletWebRequest;

public class LogFilter implements Filter, Ordered {
	private final static Logger logger = LoggerFactory.getLogger(LogFilter.class);	
	@Autowired
	private ApplicationConfig applicationConfig;

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		logger.debug("{} initial.", this.getClass().getName());
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest httpRequest = (HttpServletRequest) request;
		request.setCharacterEncoding("UTF-8");
		response.setCharacterEncoding("UTF-8");

		String url = httpRequest.getRequestURI();
		String fromGateway = httpRequest.getHeader("X-Authorization-gateway");
		String fromInner = httpRequest.getHeader("X-Authorization-inner");
		String primaryClientIp = httpRequest.getHeader("X-Authorization-client");
		String ip = RequestUtil.getIpAddr(httpRequest);
		// Same rule as GatewayFilter: X-Authorization-client replaces the connection address only
		// when a valid gateway or inner secret comes with it.
		if (isFromGatewayOrInner(fromGateway, fromInner) && StringUtil.isNotBlank(primaryClientIp)) {
			ip = primaryClientIp;
		}
		try{
			RequestContext.setHttpServletRequest(httpRequest);
			RequestContext.setHttpServletResponse((HttpServletResponse)response);
			// The new id stored here is read back just below as spanid, so setId has to come
			// before getId.
			ContextUtil.setId(UniqueIdUtil.getId());
			ServletWebRequest servletWebRequest = new ServletWebRequest(httpRequest, (HttpServletResponse) response);
			RequestContextHolder.setRequestAttributes(servletWebRequest);
			
			String spanid = ContextUtil.getId();
			Map<String, String> outContextMap = new HashMap<String, String>();
			outContextMap.put("spanid", spanid);
			outContextMap.put("clientip", ip);
			outContextMap.put("serverip", applicationConfig.getIpAddress());
			outContextMap.put("serverport", applicationConfig.getPort());
			outContextMap.put("appversion", applicationConfig.getVersion());
			outContextMap.put("url", url);
			outContextMap.put("method", httpRequest.getMethod());
		
			// Reusing an incoming traceid header keeps the caller's trace id; if the header is
			// missing or blank, a new id is generated instead.
			String headerTraceId = httpRequest.getHeader("X-Authorization-traceid");
			headerTraceId = StringUtil.isBlank(headerTraceId) ? UniqueIdUtil.getId() : headerTraceId;

			outContextMap.put("traceid", headerTraceId);

			Enumeration<String> headers = httpRequest.getHeaderNames();
			Map<String, String> headerMap = new HashMap<String,String>();
			// For a repeated header only the first value is kept, because getHeader returns the
			// first value of a multi-valued header.
			while(headers.hasMoreElements()) {
				String headerName = headers.nextElement();
				headerMap.put(headerName, httpRequest.getHeader(headerName));
			}
			outContextMap.put("headers", JacksonUtil.toJsonString(headerMap));
			// Parameter map values are String arrays, so the JSON keeps every value under its
			// name, for example {"a":["1","2"]} for a=1&a=2.
			outContextMap.put("paramters", JacksonUtil.toJsonString(httpRequest.getParameterMap()));

			LogUtil.setMDC(outContextMap);
			MDCUtil.setDefaultMDC();

			logger.debug("client log filter.");
			logger.debug("execute next filter.");
			chain.doFilter(request, response);
		}finally{
			RequestContextHolder.resetRequestAttributes();
			RequestContext.clearHttpReqResponse();
			ContextUtil.cleanAll();
			ThreadContextUtil.cleanAll();
			TenantContext.clear();
			RequestLocal.remove();	
		}
	}

	@Override
	public void destroy() {
	}
	
	@Override
	public int getOrder() {
		return -1;
	}

	private boolean isFromGatewayOrInner(String fromGateway, String fromInner){
		return StringUtil.isNotBlank(fromGateway) && SecrectUtil.getGatewaySecretValue().equals(fromGateway)
				|| StringUtil.isNotBlank(fromInner) && SecrectUtil.getInnerSecretValue().equals(fromInner);
	}
}
