package com.dalnonex.thirdparty.wire;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field as a Google Protocol Buffer field.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ProtoField {
    
	/**
	 * The field's tag number.
	 */
	int tag();

	/**
	 * The field's datatype.
	 */
	Message.Datatype type() default Message.Datatype.MESSAGE;

    /**
     * The field's label.
     */
    Message.Label label() default Message.Label.OPTIONAL;

	/**
	 * Whether this field is deprecated.
	 */
	boolean deprecated() default false;

    /**
     * Whether this field is marked redacted. Fields are not redacted unless set.
     */
    boolean redacted() default false;
}
