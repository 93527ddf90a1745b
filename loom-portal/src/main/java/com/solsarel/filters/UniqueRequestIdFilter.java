package com.solsarel.filters;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.annotation.WebFilter;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.log4j.MDC;

/**
 * This filter puts a unique ID per request into the MDC so that log statements of requests running in parallel can be told apart.
 * We'll use a key of length of 12 (62^12 possible combination) and also return it in the X-Request-ID response header.
 *
 * Furthermore we add the user to the MDC if it is avaliable in the request.
 */
@WebFilter(filterName = "uniqueRequestIdFilter", urlPatterns = {"/*"})
public class UniqueRequestIdFilter implements Filter {


    @Override
    public void destroy() { }


    @Override
    public void init(FilterConfig filterConfig) throws ServletException { }


    @Override
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain filterChain) throws IOException, ServletException {
        String requestId = RandomStringUtils.randomAlphanumeric(12);
        MDC.put("requestId", requestId);

        if (req instanceof HttpServletRequest) {
            HttpServletRequest request = (HttpServletRequest) req;
            String user = request.getRemoteUser();
            if (user != null) {
                MDC.put("user", user);
            }
        }

        if (res instanceof HttpServletResponse) {
            HttpServletResponse response = (HttpServletResponse) res;
            response.setHeader("X-Request-ID", requestId);
        }

        try {
            filterChain.doFilter(req, res);
        } finally {
            MDC.remove("requestId");
            MDC.remove("user");
        }
    }

}
