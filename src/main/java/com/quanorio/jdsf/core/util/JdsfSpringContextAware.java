package com.quanorio.jdsf.core.util;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Keeps the Spring context for code that Ribbon creates outside Spring. Register it as a bean.
 */
public class JdsfSpringContextAware implements ApplicationContextAware {
    private static ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext context) {
        applicationContext = context;
    }

    /**
     * The one bean of that type, or null where there is none.
     */
    public static <T> T getBean(Class<T> type) {
        return applicationContext.getBeanProvider(type).getIfAvailable();
    }

    public static <T> List<T> getBeans(Class<T> type) {
        return new ArrayList<>(applicationContext.getBeansOfType(type).values());
    }
}
