/*
 * Stand-in for the limax zdb transaction library's rollback exception, which no registry here
 * serves. TaskRunnable only catches it and throws it on, so this is a plain unchecked exception.
 */
package limax.zdb.exception;

public class ZdbRollbackException extends RuntimeException
{
}
