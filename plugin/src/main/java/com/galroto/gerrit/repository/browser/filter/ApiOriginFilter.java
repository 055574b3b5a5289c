/*
 * Servlet filter that hands every request, as well as init and destroy, to an injected CORS
 * filter. At init it wraps the container's FilterConfig so the CORS filter sees fixed settings:
 * any origin, no credentials, and the header and method lists defined here, whatever the container
 * configured. Other parameters, the filter name and the servlet context still come from the
 * container's config.
 */
package com.galroto.gerrit.repository.browser.filter;

import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.ebaysf.web.cors.CORSFilter;

@Singleton
public class ApiOriginFilter implements Filter {

    private final CORSFilter corsFilter;
    
    /**
     * Used as the values of cors.allowed.headers and cors.allowed.methods in the wrapped config
     * below.
     */
    public static final String ALLOWED_HEADERS = "Authorization, Content-Type, Accept, Origin";
    public static final String ALLOWED_METHODS = "GET, OPTIONS, PUT, POST, DELETE";

    @Inject
    ApiOriginFilter(CORSFilter corsFilter) {
        this.corsFilter = corsFilter;
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
        throws IOException, ServletException {
        corsFilter.doFilter(request, response, chain);
    }

    @Override
    public void destroy() {
        corsFilter.destroy();
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        // The container calls init before any doFilter, so the CORS filter receives the overridden
        // settings before it handles a request.
        FilterConfig corsFilterconfig = new CorsFilterConfig(filterConfig);
        corsFilter.init(corsFilterconfig);
    }

    // Wraps the container's filter config and overrides the CORS settings.
    private static class CorsFilterConfig implements FilterConfig {
        private final FilterConfig filterConfig;
        private final Enumeration<String> paramNames;

        /**
         * Fixed CORS settings; getInitParameter returns these ahead of any value the container
         * supplies for the same key.
         */
        private static final Map<String, String> CORS_PARAMETERS = new HashMap<String, String>();

        static {
            CORS_PARAMETERS.put("cors.allowed.origins", "*");
            CORS_PARAMETERS.put("cors.support.credentials", "false");
            CORS_PARAMETERS.put("cors.allowed.headers", ALLOWED_HEADERS);
            CORS_PARAMETERS.put("cors.allowed.methods", ALLOWED_METHODS);
        }

        private CorsFilterConfig(FilterConfig filterConfig) {
            this.filterConfig = filterConfig;
            // The container's names are read only when this is iterated, which happens right below
            // while the constructor runs.
            Iterable<String> iterable = new Iterable<String>() {
                @Override
                public Iterator<String> iterator() {
                    return Iterators.forEnumeration(filterConfig.getInitParameterNames());
                }
            };

            // Container names and the CORS keys are merged into a set, so a key configured in both
            // places is listed once. For example, container names "a" and "cors.allowed.origins"
            // give five names in total. The list is fixed at construction.
            paramNames = Collections.enumeration(FluentIterable.from(Iterables.concat(iterable, CORS_PARAMETERS.keySet())).toSet());
        }

        @Override
        public String getFilterName() {
            return filterConfig.getFilterName();
        }

        @Override
        public String getInitParameter(String key) {
            // CORS keys always get the fixed value; any other key, including unknown ones, is
            // looked up in the container's config.
            if (CORS_PARAMETERS.containsKey(key)) {
                return CORS_PARAMETERS.get(key);
            } else {
                return filterConfig.getInitParameter(key);
            }
        }

        @Override
        public Enumeration<String> getInitParameterNames() {
            return paramNames;
        }

        @Override
        public ServletContext getServletContext() {
            return filterConfig.getServletContext();
        }

    }
}
