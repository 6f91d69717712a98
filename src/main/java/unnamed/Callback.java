package unnamed;

import java.util.Vector;

/**
 * Runs one script function of a DataPack as a coroutine on the game thread.
 *
 * Function k starts at data offset indices[k] and ends at indices[k + 1], or at the end of data
 * for the last one. Each instruction is one opcode byte; operands are little-endian, like the
 * pack's counts, and jump targets are offsets from the function's start:
 *
 *   0 END                      finished
 *   1 PUSH_INT  s32 value      push an Integer
 *   2 PUSH_STR  u16 index      push strings[index]
 *   3 CALL      u8 cmd, u8 n   executeCommand(cmd, stack, n, sp - n, this) and pop n; a true
 *                              result waits until proceed()
 *   4 SET_VAR   u8 k           pop into global k
 *   5 GET_VAR   u8 k           push global k
 *   6 JUMP      u16 target
 *   7 JUMP_IF_FALSE u16 target pop, and jump when it is 0
 *
 * Running off the end of a function is END. Globals are the Vector of 255 Integers in
 * DataPack.cache[0], cleared at every scene load.
 */
public class Callback
{
    public boolean finished = false;

    ScriptFunction function;

    Object[] stack = new Object[16];

    int sp = 0;

    int pc;

    boolean waiting = false;

    /**
     * Builds one ScriptFunction per index of the pack and clears the globals. Runs nothing.
     */
    public Callback(DataPack pack)
    {
        for (int k = 0; k < pack.indices.length; k++)
        {
            int end = k + 1 < pack.indices.length ? pack.indices[k + 1] : pack.data.length;
            new ScriptFunction(pack, (short) k, (short) pack.indices[k], (short) end);
        }

        Vector globals = new Vector(255);

        for (int k = 0; k < 255; k++)
        {
            globals.addElement(new Integer(0));
        }

        DataPack.cache[0] = globals;
        pack.loaded = true;
    }

    /**
     * Starts fn at once and runs it until it ends or a command makes it wait. args are not read
     * by the byte code.
     */
    public Callback(ScriptFunction fn, Object[] args)
    {
        this.function = fn;

        if (fn == null)
        {
            this.finished = true;
            return;
        }

        this.pc = fn.startOffset;
        run();
    }

    /**
     * Resumes after the command the script waits on. Does nothing unless it waits.
     */
    public void proceed()
    {
        if (this.waiting)
        {
            this.waiting = false;
            run();
        }
    }

    private void run()
    {
        byte[] code = this.function.owner.data;
        Vector globals = (Vector) DataPack.cache[0];

        try
        {
            while (this.pc < this.function.endOffset)
            {
                switch (code[this.pc++])
                {
                    case 1:
                        this.stack[this.sp++] = new Integer(readInt(code, 4));
                        break;

                    case 2:
                        this.stack[this.sp++] = this.function.owner.strings[readInt(code, 2)];
                        break;

                    case 3:
                        int command = code[this.pc++] & 0xff;
                        int count = code[this.pc++] & 0xff;
                        this.sp -= count;
                        boolean wait = BattleCanvas.instance.executeCommand(command, this.stack, count, this.sp, this);

                        if (wait)
                        {
                            this.waiting = true;
                            return;
                        }
                        break;

                    case 4:
                        globals.setElementAt(this.stack[--this.sp], code[this.pc++] & 0xff);
                        break;

                    case 5:
                        this.stack[this.sp++] = globals.elementAt(code[this.pc++] & 0xff);
                        break;

                    case 6:
                        this.pc = this.function.startOffset + readInt(code, 2);
                        break;

                    case 7:
                        int target = readInt(code, 2);

                        if (((Integer) this.stack[--this.sp]).intValue() == 0)
                        {
                            this.pc = this.function.startOffset + target;
                        }
                        break;

                    default:
                        this.pc = this.function.endOffset;
                        break;
                }
            }
        }
        catch (Exception ex)
        {
            System.out.println(this.function.describe());
            ex.printStackTrace();
        }

        this.finished = true;
    }

    /**
     * Reads a little-endian number of size bytes at pc: 2 bytes unsigned, 4 bytes signed.
     */
    private int readInt(byte[] code, int size)
    {
        int value = 0;

        for (int i = 0; i < size; i++)
        {
            value |= (code[this.pc++] & 0xff) << (8 * i);
        }

        return value;
    }
}
