package platform;

/**
 * Receives actions for the game thread. action[0] names the action ("InitializeConfig",
 * "RestartGame", "ExitGame") and the rest are its arguments.
 */
public interface Actionable {
    void putAction(Object[] action);
}
