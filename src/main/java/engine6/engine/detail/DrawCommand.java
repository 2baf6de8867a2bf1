package engine6.engine.detail;

import engine6.engine.ScriptInvoker;

/**
 * One recorded draw operation: the opcode that DrawCommands.render switches on, up to eight int
 * arguments, an object target (text, sprite, animation, styled text, actor or custom name) and,
 * for custom draws, the invoker that draws it.
 */
public final class DrawCommand {
	public int opcode, arg0, arg1, arg2, arg3, arg4, arg5, arg6, arg7;
	public Object target;
	public ScriptInvoker invoker;
}
