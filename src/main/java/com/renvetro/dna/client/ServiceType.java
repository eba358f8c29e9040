/*
 * Runtime-retained annotation for types that carries a string array, readable by reflection
 * through value().
 */
package com.renvetro.dna.client;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface ServiceType { String[] value(); }
