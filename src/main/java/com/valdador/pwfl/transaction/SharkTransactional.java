package com.valdador.pwfl.transaction;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.transaction.annotation.Transactional;

/**
 * The method runs in an engine transaction (joining the current one), managed by the bean
 * "sharkTransactionManager".
 */
@Target({ ElementType.METHOD, ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
@Inherited
@Documented
@Transactional(transactionManager = SharkTransactionManagerImpl.BEAN_NAME, rollbackFor = Exception.class)
public @interface SharkTransactional {
}
