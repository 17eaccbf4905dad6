package ralrovo.exception;

/**
 * Checked exception that does not extend RalrovoException, so it carries no description or
 * recovery suggestion.
 */
public class IncorrectImageException extends Exception
{
	private static final long serialVersionUID = 1L;

	public IncorrectImageException()
	{
		// With no message given, the class name is used as the message.
		super("IncorrectImageException");
	}

	public IncorrectImageException(String message)
	{
		super(message);
	}

}
