package riak;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class stored in Riak: the bucket it lives in and how that bucket treats crossing
 * writes.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RiakEntity {

    String bucketName();

    boolean lastWriteWins() default false;

    boolean allowSiblings() default false;

}
