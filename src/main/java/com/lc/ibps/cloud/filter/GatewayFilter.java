/*
 * Servlet filter that lets a request through only when it carries a matching gateway or inner
 * secret header, targets an ignored URL, or has the check turned off in GatewayConfig. It resolves
 * the client IP, taking the X-Authorization-client header only for requests that carry a valid
 * secret. When ribbon proxying is on, it stores that IP in RequestLocal for later use on the
 * thread. Refused requests receive an illegal-request APIResult as JSON and never reach the rest
 * of the chain.
 */
package com.lc.ibps.cloud.filter;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.core.util.string.StringValidator;
import com.lc.ibps.cloud.config.ApplicationConfig;
import com.lc.ibps.cloud.config.GatewayConfig;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.request.RequestLocal;
import com.lc.ibps.cloud.request.RequestLocalModel;
import com.lc.ibps.cloud.utils.RequestUtil;
import com.lc.ibps.cloud.utils.SecrectUtil;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.Ordered;

public class GatewayFilter implements Filter, Ordered {
	
	private final static Logger logger = LoggerFactory.getLogger(GatewayFilter.class);
	@Autowired
	private GatewayConfig gatewayConfig;
	
	@Autowired
	private ApplicationConfig applicationConfig;
	
	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		logger.debug("gatewayFilter initial.");
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest httpRequest = (HttpServletRequest) request;
		request.setCharacterEncoding("UTF-8");
		response.setCharacterEncoding("UTF-8");

		String url = httpRequest.getRequestURI();
		String fromGateway = httpRequest.getHeader("X-Authorization-gateway");
		String fromInner = httpRequest.getHeader("X-Authorization-inner");
		
		// The forwarded client header is honoured only alongside a valid secret; without one, the
		// address comes from the connection through RequestUtil.
		boolean fromGatewayOrInner = isFromGatewayOrInner(fromGateway, fromInner);
		String primaryClientIp = httpRequest.getHeader("X-Authorization-client");
		String ip = RequestUtil.getIpAddr(httpRequest);
		if (fromGatewayOrInner && StringUtil.isNotBlank(primaryClientIp)) {
			ip = primaryClientIp;
		}
		logger.debug("client gateway filter.");
		logger.debug("invoke from gateway is {}.", fromGateway);
		logger.debug("invoke from inner is {}.", fromInner);
		// RequestLocal is filled before the allow or deny decision, so a value is left on the
		// thread even for refused requests; LogFilter, with the lower order -1, calls
		// RequestLocal.remove() in its finally block.
		if (applicationConfig.isRibbonProxy()) {
			RequestLocalModel current = new RequestLocalModel();
			current.setIp(ip);
			RequestLocal.setCurrent(current);
		}
		// Any one condition is enough to pass the request; because the disable flag is tested
		// first, isIgnore's list scan is skipped when the check is off.
		if(gatewayConfig.isDisable() || isIgnore(url) || fromGatewayOrInner){
			logger.debug("execute next filter.");
			chain.doFilter(request, response);
		}else{
			APIResult<Void> result = new APIResult<Void>();
			result.setState(StateEnum.ILLEGAL_REQUEST.getCode());
			result.setMessage(StateEnum.ILLEGAL_REQUEST.getText());
			result.setCause(StateEnum.ILLEGAL_REQUEST.getText());
			logger.error("{}:{}", result.getCause(), url);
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
		return 0;
	}

	/**
	 * Each secret counts only when its header is non-blank and equals the SecrectUtil value; &&
	 * binds tighter than ||, so the two checks are independent and either one is enough.
	 */
	private boolean isFromGatewayOrInner(String fromGateway, String fromInner){
		return StringUtil.isNotBlank(fromGateway) && SecrectUtil.getGatewaySecretValue().equals(fromGateway)
				|| StringUtil.isNotBlank(fromInner) && SecrectUtil.getInnerSecretValue().equals(fromInner);
	}

	/**
	 * A null or empty ignore list means nothing is ignored. An exact match through contains is
	 * tried before the per-pattern StringValidator loop; for example, the list ["/health"] with
	 * URL "/health" returns true without entering the loop.
	 */
	private boolean isIgnore(String url){
		if(BeanUtils.isEmpty(gatewayConfig.getIgnoreUrls())){
			return false;
		}
		if(gatewayConfig.getIgnoreUrls().contains(url)){
			return true;
		}
		for(String f : gatewayConfig.getIgnoreUrls() ){
			if(StringValidator.valid(f, url)){
				return true;
			}
		}
		return false;
	}
}
