package engine6.engine;

import engine6.common.HashMap;
import engine6.common.ObjQueue;
import engine6.common.ObjVector;
import engine6.engine.detail.MemoryPool;
import engine6.engine.detail.NameIndex;
import engine6.engine.detail.PackedData;
import engine6.engine.detail.ScriptObj;
import engine6.extend.Logger;

import java.util.Enumeration;

// This is a script thread
public final class ScriptThread {

    public final class Routine {
        public String scriptName;   // The script file name
        public String funcName;     // The function name
        public String[] consts;     // String constant table
        public int[] nums;          // Number literal table
        public short[] code;        // Bytecode
        public boolean locked;      // Not overridden by later loads

        public Routine(String sn, String fn, String[] c, int[] n, short[] cd,
                boolean lock)
        {
            scriptName = sn; funcName = fn;
            consts = c; nums = n; code = cd; locked = lock;
        }
    }

    // It approximately takes 44 bytes for each routine
    private static final int ROUTINE_SIZE = 44;

    public static int pendingPriority;     // Priority for next new thread

    // Returned from builtin functions
    public ScriptObj retVal = new ScriptObj();

    public String[] consts;
    public int[] nums;
    public short[] code;
    public int pc;

    // Call stack frames
    public final class Frame {
        public Routine routine;     // Which function we are returning to
        public int pc;              // Return program counter
        public int varBase;         // Old variable bank
        public int sp;              // Old stack position

        public Frame() {}

        public void init(Routine r, int returnPc, int base, int stackPos) {
            routine = r;
            pc = returnPc;
            varBase = base;
            sp = stackPos;
        }
    }

    // Sizes requested for the next new thread
    public static int pendingFrames = 0;
    public static int pendingStack = 0;
    public static int pendingVars = 0;

    public int frameDepth;
    public Frame[] frames;
    public int varBase;        // Base index of the current local variable bank
    public Routine routine;

    // Local variable banks
    public ScriptObj[] vars;

    // The evaluation stack. Used to pass arguments.
    public int sp; // Current top of stack pointer
    public ScriptObj[] stack;

    public boolean started;    // Set once a function has begun
    public boolean alive;      // Cleared by kill()
    public boolean paused;     // By a call to pause() or an ancestor's

    public int waitTicks;      // Execution is suspended while non-zero

    // Different priorities are used for slicing
    public static int currentPriority;

    public int priority;

    public HashMap routines;   // Local function table
    public HashMap locals;     // Local variable table

    // Provides the functions that are not builtin
    public ScriptInvoker host;
    public int memSize;

    public ObjVector children;
    public ObjVector waitQueue;

    // Names of the called functions and the threads to kill on return
    public ObjVector callNames = new ObjVector();
    public ObjVector returnThreads = new ObjVector();

    // Running threads, ordered by priority
    public static ObjVector threads = new ObjVector();

    // If we are going to spawn a thread with a priority higher than the
    // current, we switch to the new thread immediately, until it puts itself
    // into sleep
    public static ObjVector readyThreads = new ObjVector();
    public static ObjQueue returnQueue = new ObjQueue();

    public ScriptThread parent; // Who spawned this thread

    public String scriptName;

    public static MemoryPool cache;

    // Global variables shared by all scripts
    public static HashMap globals = new HashMap(128);
    public static ObjVector aliases = new ObjVector();

    // Reused when calling functions by native code or others
    public static ScriptThread scratch;
    public static ScriptObj result;
    public static ScriptObj spareResult;

    // Reuse builtin function arguments
    public static ScriptObj[] globalArgs;  // For the scratch thread
    public static ScriptObj[] localArgs;   // For other threads

    public static StringBuffer buf;

    // Statistics
    public static int execCount;
    public static int lastMemFreed;

    // Initialize global stuff
    static {
        // The pool is created with 512 KiB and 1792 KiB.
        MemoryManager.register(cache = new MemoryPool(512 << 10, 1792 << 10));

        scratch = new ScriptThread(null, 16, 32, 128);
        result = new ScriptObj();
        spareResult = new ScriptObj();

        globalArgs = new ScriptObj[9];
        localArgs = new ScriptObj[9];

        for (int i = 0; i < localArgs.length; i++) {
            globalArgs[i] = new ScriptObj();
            localArgs[i] = new ScriptObj();
        }

        buf = new StringBuffer();

        currentPriority = 50;   // Run everything
    }

    public ScriptThread(ScriptInvoker h, int fd, int stack, int vars) {
        routines = new HashMap(256);
        locals = new HashMap(128);
        children = new ObjVector();
        waitQueue = new ObjVector();
        init(h, fd, stack, vars);
    }

    public static ScriptThread spawn(ScriptInvoker h, int fd, int stack,
        int vars, boolean retThread)
    {
        ScriptThread t = new ScriptThread(h, fd, stack, vars);
        if (!retThread) {
            threads.append(t);
            // These threads go at the end of the list with priority 50 and are not sorted in.
            t.priority = 50;
        }
        return t;
    }

    public static void clearCache() {
        cache.releaseAll();
    }

    // Call names of the running thread
    public static ObjVector currentCallNames() {
        return current.callNames;
    }

    public static ScriptThread current;

    // Run by the main loop
    public static boolean step() {
        long mem =  Runtime.getRuntime().freeMemory();
        ScriptThread t;
        execCount = 0;

        // Queue the threads that were run at once when spawned
        if (readyThreads.size() > 0) {
            // Threads that ran inline when spawned join the priority-ordered list before this tick
            // runs.
            for (int i = 0; i < readyThreads.size(); i++) {
                scheduleThread((ScriptThread)readyThreads.get(i));
            }
            readyThreads.clear();
        }

        for (int i = 0; i < threads.size(); i++) {
            t = (ScriptThread)threads.get(i);

            // Set before the checks, so threads spawned during execute() compare against this
            // thread's priority.
            currentPriority = t.priority;

            if (!t.alive) {
                threads.remove(i);
                // Step back so the thread that moved into slot i is not skipped.
                i--;
                continue;
            }

            if (!t.started || t.paused) {
                continue;
            }

            current = t; // Tracking as the running thread
            if (t.execute()) {
                t.kill();
            }
            if (t.waitTicks > 0) {
                t.waitTicks--;
            }
        }

        // The drop in free heap across this tick. It is negative when collection freed more than
        // was used.
        lastMemFreed = (int)(mem - Runtime.getRuntime().freeMemory());

        if (threads.size() == 0) {
            return true; // Terminate
        }

        return false;
    }

    public final String stats() {
        buf.setLength(0);
        buf.append(threads.size()).append(',');
        buf.append(globals.size()).append(',');
        buf.append(locals.size());
        String s = buf.toString();
        buf.setLength(0);
        return s;
    }

    public final void begin(String func, ScriptObj[] args) {

        // Does nothing unless pc is 0. A thread that has run any code is not entered again.
        if (pc != 0) {
            return;
        }

        enter(func);
        pushArgs(argCount(func), args);
        callNames.appendLast("Script " + scriptName);
        callNames.appendLast(func);
        // scratch marks the bottom of returnThreads for the outermost call.
        returnThreads.appendLast(scratch); // No thread waiting on it

        started = true;
    }

    public final void enter(String func) {
        Routine r = (Routine) routines.get(func);
        if (r == null) {
            throw new EngineException(2, "Invalid function " + func);
        }

        routine = r; varBase = 0;
        consts = r.consts; nums = r.nums; code = r.code;
        frameDepth = 0; sp = 0; pc = 0;
    }

    // Replace all functions by those of a script
    public void load(String scr) {
        // Child threads share these tables, so clearing them also affects children.
        routines.clear();
        locals.clear();

        PackedData pkg = (PackedData) cache.touch(scr);
        if (pkg == null) {
            pkg = PackedData.load(scr);
            cache.track(pkg);
        }

        // The cost is an estimate per routine. For example, 20 routines charge 880 bytes.
        int size = ROUTINE_SIZE * pkg.names.length;
        memSize += size;
        MemoryManager.allocate(size);

        for (int i = 0; i < pkg.names.length; i++) {
            String name = pkg.names[i];
            Routine r = new Routine(scr, name, pkg.groups[i], pkg.ints[i],
                pkg.shorts[i], true); // Lock all
            routines.put(name, r);
        }

        waitQueue.clear();

        // If a global named after the script holds a string, that string names a script whose
        // routines overlay these ones, locked or not.
        ScriptObj so = getGlobal(scr);
        if (so != null && so.getStr() != null) {
            loadRoutines(so.getStr(), true);
        }

        scriptName = scr;

        // Only scheduled threads start over
        if (readyThreads.indexOf(this) < 0 && threads.indexOf(this) < 0) {
            return;
        }
        begin("Main_0", null);
    }

    public static ScriptObj getOrCreate(HashMap map, String key) {
        ScriptObj o = (ScriptObj) map.get(key);
        if (o == null) {
            map.put(key, o = new ScriptObj());
        }
        return o;
    }

    public static ScriptObj lookup(HashMap map, String key) {
        return (ScriptObj) map.get(key);
    }

    public static void setGlobal(HashMap map, String k, ScriptObj eo) {
        ScriptObj existed = (ScriptObj) map.get(k);
        if (existed == null) {
            map.put(k, new ScriptObj(eo));
        } else {
            existed.set(eo);
        }
    }

    public static void removeGlobal(String k) {
        removeGlobal(globals, k);
    }

    public static void removeGlobal(HashMap m, String k) {
        m.remove(k);
    }

    public static void scheduleThread(ScriptThread t) {
        int i = threads.size();
        // The new thread goes after the last thread whose priority is not greater, so equal
        // priorities keep spawn order. For example, a new 50 in [10, 50, 50, 80] goes in at index
        // 3.
        for ( ; i > 0; i--) {
            ScriptThread another = (ScriptThread) threads.get(i - 1);
            if (t.priority < another.priority) {
                continue;
            }
            break;
        }
        threads.insert(i, t);
    }

    public boolean isAlive() {
        return alive;
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean isIdle() {
        // Idle when no thread is waiting or this thread is the last in line.
        return waitQueue.size() == 0 || this == waitQueue.getLast();
    }

    // Returns true if the thread completes
    public final boolean execute() {

        short command;
        int op, arg;
        ScriptObj so, to;
        ObjVector ra;

        // The loop stops when a wait is set or the code ends. It returns true only at the end of
        // the code.
        while (waitTicks == 0 && pc < code.length) { // Big loop

            execCount++; // For statistics
            command = code[pc++];
            // The low 5 bits pick the opcode and the high 11 bits are the operand, 0 to 2047.
            // Masking with 0xffff before the shift keeps the short's sign out of the operand. Most
            // opcodes bias the operand by 1024, so arg - 1024 runs from -1024 to 1023. For
            // example, opcode 2 with operand 1030 is stored as (1030 << 5) | 2 = 32962, which
            // reads as a negative short, and it pushes 6.
            op = command & 0x1f; arg = ((int)command & 0xffff) >> 5;
            switch (op) {
            case 1: // Push a boolean
                stack[sp].setBol(arg - 1024 != 0);
                sp++;
                break;

            case 2: // Push a small integer
                stack[sp].setNum(arg - 1024);
                sp++;
                break;

            case 3: // Push an integer literal
                stack[sp].setNum(nums[arg - 1024]);
                sp++;
                break;

            case 4: // Push a string literal
                stack[sp].setStr(consts[arg - 1024]);
                sp++;
                break;

            case 5: // Push a variable
                stack[sp].set(vars[varBase + arg - 1024].getRef());
                sp++;
                break;

            case 6: // Push an indexed element; varRef() moves sp first
                so = varRef(arg - 1024);
                stack[sp].set(so);
                sp++;
                break;

            case 7: // Assign to a variable
                sp--; to = vars[varBase + arg - 1024];

                // Assign through a reference unless a reference is assigned
                if (to.type() == 6 && stack[sp].type() != 6) {
                    to = to.getRef();
                }

                to.set(stack[sp]);
                break;

            case 8: // Assign to an indexed element
                storeVar(arg - 1024);
                break;

            case 9:
                sp--;
                break;

            case 10: // Push an empty value
                stack[sp].clear();
                sp++;
                break;

            case 11: // Operate on a variable
                sp -= 2;    // value, operator
                vars[varBase + arg - 1024].getRef().
                    oper_two(stack[sp], stack[sp + 1].getNum());
                break;

            case 12: // Operate on an indexed element
                opIndexed(arg - 1024);
                break;

            case 13: { // Call a function
                // The top of the stack holds the callee's variable bank offset. It sits above the
                // arguments and is popped before them.
                so = stack[--sp];
                int cont = so.getNum();
                String name = consts[arg - 1024];
                int argLength = argCount(name);
                String cname = takeCallName(name, argLength);
                if (cname != null) {
                    argLength--;
                    name = cname;
                }
                callNames.appendLast(name);
                Routine r = resolveRoutine(name, argLength);
                if (r == null) {
                    callNames.removeLast(); // Builtin, no frame added
                    break;
                }

                // Prepare for running the routine
                pushFrame(cont, r, argLength);

                returnThreads.appendLast(scratch);
                break;
            }

            case 14: { // Return
                // A return with no frame ends the thread: execute() sees pc at the end of the code
                // and reports completion.
                if (frameDepth < 1) {
                    pc = code.length;
                    break;
                }
                callNames.removeLast();
                popFrame();

                // Kill the threads started by the returning function
                ScriptThread waiting = (ScriptThread) returnThreads.removeLast();
                // scratch is the marker pushed for each call in begin() and opcode 13. Threads
                // appended after it by the bound-spawn builtin are killed when that call returns,
                // up to and including its marker.
                while (waiting != scratch) {
                    waiting.kill();
                    waiting = (ScriptThread) returnThreads.removeLast();
                }
                break;
            }

            // Branch targets in opcodes 15, 16, 24 and 25 are absolute pcs with no bias, so a
            // routine can only jump to pc 0 through 2047.
            case 15: // Pop and branch if false
                sp--;
                if (!stack[sp].checkBol()) {
                    pc = arg;
                }
                break;

            case 16: // Jump
                pc = arg;
                break;

            case 17: // Branch if equal
                // On a match both values are popped and the branch is taken. On a mismatch only
                // the top is popped, so the left value stays for the next comparison in a chain.
                if (stack[sp - 1].equals(stack[sp - 2])) {
                    sp -= 2; pc = arg;
                } else {
                    sp--;
                }
                break;

            case 18: // Unary operator
                stack[sp - 1].oper_one(arg - 1024);
                break;

            case 19: // Binary operator
                sp--;
                stack[sp - 1].oper_two(stack[sp], arg - 1024);
                break;

            case 20: // Push a reference to a variable
                stack[sp].setRef(vars[varBase + arg - 1024]);
                sp++;
                break;

            case 21: // Push a reference to an indexed element
                so = varRef(arg - 1024);
                stack[sp].setRef(so);
                sp++;
                break;

            case 22: // Store into a variable
                vars[varBase + arg - 1024].set(stack[--sp]);
                break;

            case 23: // Append to an array variable
                to = vars[varBase + arg - 1024];
                ra = to.getAry();

                // We should create a new array for it
                if (ra == null) {
                    ra = new ObjVector();
                    to.setAry(ra);
                }
                // Appends a copy, because stack slots are reused.
                ra.append(new ScriptObj(stack[--sp]));
                break;

            case 24: // Branch if true, keeping the value
                if (stack[sp - 1].checkBol()) {
                    pc = arg;
                }
                break;

            case 25: // Branch if false, keeping the value
                if (!stack[sp - 1].checkBol()) {
                    pc = arg;
                }
                break;

            case 26: // Skip debug code when Debug is defined and off
                so = getGlobal("Debug");
                // Debug code runs if Debug is undefined. The skip is relative to the pc after this
                // command.
                if (so != null && !so.getBol()) {
                    pc += arg - 1024;
                }
                break;

            default:
                throw new EngineException(2, "Invalid command " + op);
            }
        } // Main loop ends

        return pc >= code.length;
    }

    // These methods are run by the game thread

    public void resume() {
        for (int i = 0; i < children.size(); i++) {
            ((ScriptThread) children.get(i)).resume();
        }
        paused = false;
    }

    public void kill() {
        while (children.size() > 0) {
            ScriptThread t = (ScriptThread) children.get(0);
            // kill() on a child removes it from this.children through its parent link, so this
            // loop ends.
            t.kill(); // Children[0] is removed!
        }

        if (parent != null) {
            parent.returnThreads.remove(this);
            parent.children.remove(this); // Removed it self
        }

        waitQueue.remove(this);
        alive = false;
        // The extra tick makes this thread's execute() loop stop as soon as the current builtin
        // returns.
        waitTicks++;

        MemoryManager.addBudget(memSize);
        // Zeroed so that killing an already killed thread adds nothing more to the budget.
        memSize = 0;
    }

    public void pause() {
        for (int i = 0; i < children.size(); i++) {
            ((ScriptThread) children.get(i)).pause();
        }
        paused = true;
        // The extra tick stops the running execute() loop at once. step() skips paused threads, so
        // the tick is only counted down after resume().
        waitTicks++;
    }

    // Virtual machine

    public final void pushFrame(int cont, Routine r, int argLength) {
        try {
            // The saved sp leaves out the arguments, so popFrame puts the return value where the
            // first argument was. Running past the fixed frames array is reported as
            // EngineException 3.
            frames[frameDepth].init(routine, pc, varBase, sp - argLength);
            frameDepth++;
        } catch (IndexOutOfBoundsException e) {
            throw new EngineException(3, "Function stack overflow");
        }

        routine = r;
        // The callee's bank starts cont slots above the caller's. Arguments stay on the stack and
        // are not copied into the bank.
        varBase += cont; // Creates a new variable bank
        consts = r.consts;
        nums = r.nums;
        code = r.code;
        pc = 0;
    }

    public final void popFrame() {
        Frame f = frames[--frameDepth];

        routine = f.routine;
        varBase = f.varBase;
        pc = f.pc;

        // Move the return value, if any, to where the arguments began
        int c = f.sp + 1;
        if (c != sp) {
            stack[f.sp].set(stack[sp - 1]);
        }
        sp = c;

        consts = routine.consts;
        nums = routine.nums;
        code = routine.code;
    }

    // Follow the indices on the stack, creating missing elements
    public final ScriptObj walkPath(ScriptObj base, int from, int depth) {
        ScriptObj obj = base;

        ScriptObj index;
        ScriptObj ref;

        for (int i = 0; i < depth; i++) {
            index = stack[from + i];
            ref = obj.getAry(index, aliases);

            if (ref == null) {
                // A string index is resolved by the alias bound to the array
                if (index.type() == 3) {
                    retVal.setNum(((NameIndex) aliases.get(obj.getNum()))
                        .indexOf(index.getStr()));
                    obj.setAry(retVal, null);
                } else {
                    obj.setAry(index, null);
                }
                ref = obj.getAry(index, aliases);
            }

            obj = ref;
        }

        // The final element's reference is followed, so stores land in the referenced object.
        return obj.getRef();
    }

    // Run a function to its end on the scratch thread
    public ScriptObj call(String func, ScriptObj[] args) {
        // scratch borrows this thread's tables for the call and gives them up afterwards. result
        // is a shared static that the next call overwrites, so copy it to keep it.
        synchronized (scratch) {
            scratch.host = this.host;
            scratch.routines = this.routines;
            scratch.locals = this.locals;
            scratch.enter(func);
            scratch.pushArgs(argCount(func), args);

            // A wait or pause in the function only holds it for the ticks counted down here.
            while (!scratch.execute()) {
                if (scratch.waitTicks > 0) {
                    scratch.waitTicks--;
                }
            }

            if (scratch.sp > 0) { // Carries return value
                result.set(scratch.stack[scratch.sp - 1]);
            } else { // Returns null
                result.clear();
            }

            scratch.host = null;
            scratch.routines = null;
            scratch.locals = null;

            return result;
        }
    }

    // Get a global variable
    public static ScriptObj getGlobal(String k) {
        return lookup(globals, k);
    }

    // Define a global variable
    public static void defineGlobal(String k, ScriptObj v) {
        setGlobal(globals, k, v);
    }

    // Return a script routine, or run a builtin and push its result
    public final Routine resolveRoutine(String name, int argLength) {
        Routine r;
        ScriptObj so;
        ScriptObj[] args;

        r = (Routine) routines.get(name);

        if (r != null) {
            return r;
        }

        if (this == scratch) {
            args = globalArgs;
        } else {
            args = localArgs;
        }

        // Arguments are copied into shared arrays. The scratch thread uses globalArgs and every
        // other thread uses localArgs, and the next builtin call overwrites them, so a builtin
        // must not keep them.
        sp -= argLength;
        for (int i = 0; i < argLength; i++) {
            args[i].set(stack[sp + i]);
        }

        so = callBuiltin(name, args);

        stack[sp].set(so);
        sp++;

        return null;
    }

    // Add the functions of a script
    public void loadRoutines(String scr, boolean keep) {
        PackedData pkg = (PackedData) cache.touch(scr);
        if (pkg == null) {
            pkg = PackedData.load(scr);
            cache.track(pkg);
        }

        for (int i = 0; i < pkg.names.length; i++) {
            Routine old = (Routine) routines.get(pkg.names[i]);
            // Locked routines are only overridden when keep is set
            if (old == null || !old.locked || keep) {
                if (old == null) {
                    memSize += ROUTINE_SIZE;
                    MemoryManager.allocate(ROUTINE_SIZE);
                }

                // A replaced routine keeps its first script name and lock flag. removeFunctions
                // for the new script leaves it in place, and a locked routine stays locked.
                String scrn = old == null ? scr : old.scriptName;
                boolean locked = old == null ? false : old.locked;
                String fn = pkg.names[i];
                Routine r = new Routine(scrn, fn, pkg.groups[i], pkg.ints[i],
                    pkg.shorts[i], locked);
                routines.put(fn, r);
            }
        }
    }

    // Remove routines defined by a specific script file
    public void removeFunctions(String scr) {
        PackedData pkg = (PackedData) cache.touch(scr);
        if (pkg == null) {
            // Nothing is removed unless the script's package is still in the cache.
            return;
        }

        // Collect first, do not remove while enumerating
        Enumeration e = routines.values();
        ObjVector list = new ObjVector();

        while (e.hasMoreElements()) {
            Routine r = (Routine) e.nextElement();
            if (r.scriptName == null) {
                continue;
            }
            if (r.scriptName.equals(scr)) {
                list.append(r.funcName);
            }
        }

        for (int j = 0; j < list.size(); j++) {
            memSize -= ROUTINE_SIZE;
            MemoryManager.addBudget(ROUTINE_SIZE);
            routines.remove(list.get(j));
        }
    }

    // Call builtin library functions and return a result or null.
    // Unknown functions are passed to the host.
    public final ScriptObj callBuiltin(String func, ScriptObj[] o) {
        ScriptThread t;
        String str;
        ScriptObj so;
        int c;

        switch (func.hashCode()) {
        case -771474776: // Resume the sibling threads
            for (int i = 0; i < threads.size(); i++) {
                t = (ScriptThread) threads.get(i);
                if (t.host == host && t != this) {
                    t.resume();
                }
            }
            return null;
        case -771474775:
            ((ScriptThread) o[0].getObj()).resume();
            return null;
        case -615940233: // Pause the sibling threads
            for (int i = 0; i < threads.size(); i++) {
                t = (ScriptThread) threads.get(i);
                if (t.host == host && t != this) {
                    t.pause();
                }
            }
            return null;
        case -615940232:
            ((ScriptThread) o[0].getObj()).pause();
            return null;

        // Sizes of the next new thread
        case 168237322:
            pendingFrames = Math.max(o[0].getNum(), 16);
            pendingStack = Math.max(o[1].getNum(), 32);
            pendingVars = Math.max(o[2].getNum(), 64);
            return null;
        case 168237323:
            pendingFrames = Math.max(o[0].getNum(), 16);
            pendingStack = Math.max(o[1].getNum(), 32);
            pendingVars = Math.max(o[2].getNum(), 64);
            pendingPriority = o[3].getNum();
            return null;

        case 1252859529:
            waitTicks = 1;
            return null;
        case 1252859530:
            waitTicks = o[0].getNum();
            return null;

        case -2060038241:
            waitQueue.remove(this);
            return null;
        case -240364744:
            // A thread joins the wait queue at most once.
            if (this != waitQueue.getLast() && waitQueue.indexOf(this) < 0) {
                waitQueue.appendLast(this);
            }
            return null;

        case -1323136907:
            retVal.setNum(priority);
            return retVal;

        case -611829181:
            retVal.setStr(o[0].typeOf());
            return retVal;

        case -526561474: // To string
            if (o[0].type() != 3) {
                retVal.setStr(String.valueOf(o[0].getNum()));
            } else {
                retVal.setStr(o[0].getStr());
            }
            return retVal;

        case 86957174: // To integer
            // Any value that is not a number is parsed as text, and a failed parse gives 0.
            if (o[0].type() != 2) {
                try {
                    retVal.setNum(Integer.parseInt(o[0].getStr()));
                } catch (Exception e) {
                    retVal.setNum(0);
                }
            } else {
                retVal.setNum(o[0].getNum());
            }
            return retVal;

        case -342935076:
            retVal.setStr(scriptName);
            return retVal;

        case -232486942:
            retVal.setStr(stats());
            return retVal;

        case 73596374:
            Logger.log(o[0].toString());
            return null;

        case 205528677: // Load the functions of a script
            str = o[0].getStr();
            loadRoutines(str, false);

            so = getGlobal(str);
            if (so != null && so.getStr() != null) {
                loadRoutines(so.getStr(), true);
            }
            return null;

        case 2004637079:
            removeFunctions(o[0].getStr());
            return null;

        case 1264181185:
            retVal.setBol(routines.get(o[0].getStr()) != null);
            return retVal;

        case 464674174:
            if (o[0].getObj() instanceof ScriptThread) {
                ((ScriptThread) o[0].getObj()).kill();
            }
            return null;

        case 557520195: // Define an alias
            c = aliases.indexOf(o[0].getStr());
            if (c >= 0) {
                aliases.set(c, new NameIndex(o[0].getStr(), o[1].getStr()));
            } else {
                aliases.append(new NameIndex(o[0].getStr(), o[1].getStr()));
            }
            return null;

        case 1600144837:
            bindAlias(o[0].getRef(), o[1].getStr());
            return null;

        case -448178345:
            retVal.set(o[0].getRef().remove(o[1]));
            return retVal;

        case 1237835885:
            retVal.set(o[0].getRef().append(o[1]));
            return retVal;

        case 606431309:
            retVal.set(o[0].getRef().insert(o[1], o[2]));
            return retVal;

        case 2001045816:
            retVal.setNum(o[0].length());
            return retVal;

        // Start a thread
        case -1161610552: case -1161610551: case -1161610550:
        case -1161610549: case -1161610548: case -1161610547:
        case -1161610546: case -1161610545: case -1161610544:
            retVal.setObj(spawnThread(this, func, o, false));
            return retVal;

        // Start a thread that is killed when the caller returns
        case -791767488: case -791767487: case -791767486:
        case -791767485: case -791767484: case -791767483:
        case -791767482: case -791767481: case -791767480:
            t = spawnThread(this, func, o, false);
            returnThreads.appendLast(t);
            retVal.setObj(t);
            return retVal;

        // Start a thread under the root thread
        case -28462027: case -28462026: case -28462025:
        case -28462024: case -28462023: case -28462022:
        case -28462021: case -28462020: case -28462019:
            retVal.setObj(spawnThread(this, func, o, true));
            return retVal;
        }

        return host.invokeFunction(this, func, o);
    }

    public final ScriptThread spawnThread(ScriptThread t, String func, ScriptObj[] o,
        boolean root)
    {
        // Functions run through call() on the scratch thread cannot start threads.
        if (this == scratch) {
            throw new RuntimeException("Don't start thread");
        }

        ScriptThread parent;
        if (root) {
            parent = root();
        } else {
            parent = t;
        }

        ScriptThread newThread = new ScriptThread(parent);
        int argLength = argCount(func) - 1;

        // The first argument names the function, the rest are its arguments
        buf.append(o[0].getStr()).append('_').append(argLength);
        func = buf.toString();
        buf.setLength(0);

        for (int i = 0; i < argLength; i++) {
            o[i].set(o[i + 1]);
        }

        parent.children.append(newThread);
        newThread.begin(func, o);

        // pendingPriority applies to one spawn only. At 0 or below, the child takes the spawner's
        // priority.
        if (pendingPriority <= 0) {
            newThread.priority = priority;
        } else {
            newThread.priority = pendingPriority;
            pendingPriority = 0;
        }
        // A lower value means it is more urgent
        if (newThread.priority < currentPriority) {
            // The spawner is not itself running inline. trapBase marks the start of the entries
            // queued during this run, so only those are drained, in FIFO order, and earlier
            // entries stay for the spawn that queued them.
            if (readyThreads.indexOf(t) < 0) {
                readyThreads.append(newThread);

                // Execute it once, then the threads it queued
                int trapBase = returnQueue.size();
                settle(newThread);

                while (returnQueue.size() > trapBase) {
                    ScriptThread old = (ScriptThread) returnQueue.remove(
                        trapBase);
                    readyThreads.append(old);
                    settle(old);
                }
            } else if (newThread.priority < t.priority) {
                readyThreads.append(newThread);
                settle(newThread);
            } else {
                // Run it after t finishes its current slice
                returnQueue.appendLast(newThread);
            }
        } else {
            scheduleThread(newThread);
        }

        return newThread;
    }

    public final void settle(ScriptThread thread) {
        thread.execute();
        if (thread.waitTicks > 0) {
            thread.waitTicks--;
        }
    }

    public final void init(ScriptInvoker h, int fd, int stack, int vars) {
        host = h;

        alive = true;

        // Minimum sizes are 16 frames, 32 stack slots and 64 variables.
        frames = new Frame[fd < 16 ? 16 : fd];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = new Frame();
        }

        this.vars = new ScriptObj[vars < 64 ? 64 : vars];
        for (int i = 0; i < this.vars.length; i++) {
            this.vars[i] = new ScriptObj();
        }

        this.stack = new ScriptObj[stack < 32 ? 32 : stack];
        for (int i = 0; i < this.stack.length; i++) {
            this.stack[i] = new ScriptObj();
        }

        // With the defaults 16 and 64: 34*16 + 28*(64+32) + 160 = 3392. The stack length does not
        // enter this estimate.
        memSize = 34 * frames.length +
            28 * (this.vars.length + 32) + 160;

        MemoryManager.allocate(memSize);
    }

    // A child thread shares the function and variable tables of its parent
    public ScriptThread(ScriptThread spawner) {
        routines = spawner.routines;
        locals = spawner.locals;
        children = new ObjVector();
        waitQueue = spawner.waitQueue;

        // Pending sizes apply to the next child only. The size builtins raise them to at least 16,
        // 32 and 64, so any value of 1 or more means they were set.
        if (pendingFrames >= 1 && pendingStack >= 1 && pendingVars >= 1) {
            init(spawner.host, pendingFrames, pendingStack, pendingVars);
            pendingFrames = 0;
            pendingStack = 0;
            pendingVars = 0;
        } else {
            init(spawner.host, 16, 32, 64);
        }

        parent = spawner; scriptName = spawner.scriptName;
    }

    public int[] sizes() {
        int[] a = new int[3];
        ScriptThread root = root();
        a[0] = root.frames.length;
        a[1] = root.stack.length;
        a[2] = root.vars.length;
        return a;
    }

    public ScriptThread root() {
        ScriptThread now = this;
        while (now.parent != null) {
            now = now.parent;
        }
        return now;
    }

    public static boolean hasFunction(String script) {
        for (int i = 0; i < threads.size(); i++) {
            ScriptThread t = (ScriptThread) threads.get(i);
            Enumeration e = t.routines.values();
            while (e.hasMoreElements()) {
                Routine r = (Routine) e.nextElement();
                if (r.scriptName.equals(script)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static int getExecCount() {
        return execCount;
    }

    // The last character of a function name is its argument count
    public final int argCount(String func) {
        // The argument count is a single digit, so 0 to 9 arguments, which the 9-slot argument
        // arrays hold. "Main_0" takes none.
        return func.charAt(func.length() - 1) - '0';
    }

    // Calls that name the real function in their first argument
    public final String takeCallName(String func, int argc) {
        String cname;

        int hash = func.hashCode();
        if (hash >= -1442983381 && hash <= -1442983373) {
            // The first argument is the real function name, and its own digit must be one less
            // than argc. For example, with argc 3 and sp 10, slots 7 to 9 hold name, a, b. After
            // the shift, 7 and 8 hold a and b, and sp becomes 9.
            cname = stack[sp - argc].getStr();
            if (argCount(cname) != argc - 1) {
                throw new RuntimeException("Don't call function " +
                    cname);
            }

            // Drop the name from the arguments
            for ( ; argc > 0; argc--) {
                stack[sp - argc].set(stack[sp - argc + 1]);
            }

            sp--;
            return cname;
        }

        return null;
    }

    public final void pushArgs(int length, ScriptObj[] args) {
        int i;

        for (i = 0; i < length; i++) {
            stack[sp++].set(args[i]);
        }
    }

    // Return the element named by the stack
    public final ScriptObj varRef(int fv) {
        // Stack layout: the path items, then the layer count on top. sp is reset to the first item
        // so the caller's push overwrites it. For example, global a[2][5] is "a", 2, 5, 3: base is
        // the global "a", then indices 2 and 5 are followed.
        int layers = stack[sp - 1].getNum();
        int from = sp - (layers + 1);
        ScriptObj base;
        sp = from;

        // -1 selects locals and any other negative value selects globals. The name slot counts as
        // one layer.
        if (fv < 0) {
            base = getOrCreate(
                fv == -1 ? locals: globals,
                stack[from].getStr()).getRef(); // Get variable

            if (layers == 1) {
                return base;
            }

            from++;
            layers--;
        } else {
            base = vars[varBase + fv].getRef(); // Get referenced variable
        }

        return walkPath(base, from, layers);
    }

    public final void storeVar(int fv) {
        // The value is on top, with the layer count below it and the path below that.
        ScriptObj value = stack[sp - 1];
        int layers = stack[sp - 2].getNum();
        int from = sp - (layers + 2);
        ScriptObj base;

        sp = from;

        if (fv < 0) {
            base = getOrCreate(fv == -1 ? locals: globals,
                stack[from].getStr()).getRef(); // Get variable

            if (layers == 1) {
                base.set(value);
                return;
            }

            from++;
            layers--;
        } else {
            base = vars[varBase + fv].getRef(); // Get referenced
        }

        walkPath(base, from, layers).set(value);
    }

    public final void opIndexed(int fv) {
        // The operator is on top, then the operand, then the layer count and the path.
        int operator = stack[sp - 1].getNum();
        ScriptObj operand = stack[sp - 2];
        int layers = stack[sp - 3].getNum();
        int from = sp - (layers + 3);
        ScriptObj base;

        sp = from;

        if (fv < 0) {
            base = getOrCreate(fv == -1 ? locals :globals,
                stack[from].getStr()).getRef();

            if (layers == 1) {
                base.oper_two(operand, operator);
                return;
            }

            from++; layers--;
        } else {
            base = vars[varBase + fv].getRef();
        }

        walkPath(base, from, layers).oper_two(operand, operator);
    }

    public static void bindAlias(ScriptObj to, String prefix) {
        to.bindMap(aliases.indexOf(prefix));
    }

    @Override
    public boolean equals(Object o) {
        return this == o;
    }

}
