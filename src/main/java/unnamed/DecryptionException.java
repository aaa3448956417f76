/*
 * Defines a checked exception that carries only a message string.
 */
package unnamed;

public class DecryptionException extends Exception
{
	/**
	 * The message is passed unchanged to Exception, with no cause attached.
	 */
	public DecryptionException(String message)
	{
		super(message);
	}
}
