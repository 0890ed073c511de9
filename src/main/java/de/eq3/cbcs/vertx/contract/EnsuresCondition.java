package de.eq3.cbcs.vertx.contract;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the condition that the annotated method of a verticle fulfils.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface EnsuresCondition
{
	/**
	 * The condition name published at Condition.ADDRESS. RUNTIME retention is what lets Condition
	 * read it by reflection.
	 */
	String value();
}
