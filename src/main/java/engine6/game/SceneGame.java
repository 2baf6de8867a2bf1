/*
 * Scene that starts, when constructed, the script stored under sceneScript, with sizes 32, 64 and
 * 256.
 */
package engine6.game;

import engine6.engine.GsConfig;
import engine6.engine.GsManager;

public class SceneGame extends GameScriptBase {
  
  public SceneGame(GsManager theGameManager) {
    super(theGameManager);
    startScript(GsConfig.getString("sceneScript"), 32, 64, 256);
  }
}
