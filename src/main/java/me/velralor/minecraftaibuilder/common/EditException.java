package me.velralor.minecraftaibuilder.common;

/**
 * A failure already described for the caller: its message goes back to the agent as is.
 * Unchecked, since it is thrown from lambdas and visitors; it extends RuntimeException directly
 * so it can share a multi-catch with the other runtime exceptions.
 */
public class EditException extends RuntimeException {

    public EditException(String message) {
        super(message);
    }

    /**
     * The cause stays on the exception; only the message is meant for the agent.
     */
    public EditException(String message, Throwable cause) {
        super(message, cause);
    }
}
