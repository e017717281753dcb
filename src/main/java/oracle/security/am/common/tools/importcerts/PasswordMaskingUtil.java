package oracle.security.am.common.tools.importcerts;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PushbackInputStream;

/**
 *  Console Password Input Utility
 */
public class PasswordMaskingUtil
{
/**
 *  Class that wraps the console password input functionality
 */
public static final class ConsolePasswordGetter
    {
    /**
     *  Class that manages a masking thread that bangs streams of characters
     *  over user inputted text as it's being typed at the console. 
     */
    private static final class StreamMasker implements Runnable
        {
        /**
         * Width of the region after the prompt that each pass blanks; typed characters beyond
         * these ten columns are not covered.
         */
        private static final String BLANKS = repeatChars(' ', 10);
        private String              m_promptOverwrite;
        private String              m_setCursorToStart;
        private PrintStream         m_out;
        /**
         * Volatile so stopMasking, called from the reading thread, is seen by this loop. True from
         * construction, so a stopMasking that comes before run begins still ends the loop.
         */
        private volatile boolean m_doMasking = true;
        public StreamMasker(PrintStream outPrint, String prompt) throws
            RuntimeException
            {
            if (outPrint == null)
                {
                throw new RuntimeException("StreamMasker outPrint is null");
                }
            if (prompt == null)
                {
                throw new RuntimeException("StreamMasker prompt is null");
                }
            // Backspaces cannot move back across a line break, so a CR or NL in the prompt would
            // misalign every redraw.
            if (prompt.indexOf(0x0D) != -1)
                {
                throw new RuntimeException(
                    "StreamMasker prompt contains a CR");
                }
            if (prompt.indexOf(0x0A) != -1)
                {
                throw new RuntimeException(
                    "StreamMasker prompt contains a NL");
                }
            m_out              = outPrint;
            // One backspace per prompt and blank column; for prompt "Enter Keystore password :"
            // that is 25 + 10 = 35.
            m_setCursorToStart = repeatChars(
                '\b',
                prompt.length() + BLANKS.length());
            // Each pass returns to the start, reprints the prompt, blanks ten columns, returns
            // again and reprints the prompt, leaving the cursor where typed input echoes.
            m_promptOverwrite =  m_setCursorToStart
                                 + prompt
                                 + BLANKS
                                 + m_setCursorToStart
                                 + prompt;
            }
        public void run() throws RuntimeException
            {
            int priorityOriginal = Thread.currentThread().getPriority();
            // Raised priority keeps redraws in step with echoed keystrokes; finally restores the
            // original.
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
            try
                {
                while (m_doMasking)
                    {
                    m_out.print(m_promptOverwrite);
                    if (m_out.checkError())
                        {
                        throw new RuntimeException(
                            "Console output error writing prompt");
                        }
                    try
                        {
                        Thread.currentThread().sleep(1L);
                        } catch (InterruptedException ie)
                        {
                        // Restores the interrupt flag and ends masking without the final cursor
                        // reset.
                        Thread.currentThread().interrupt();
                        return; 
                        }
                    }
                m_out.print(m_setCursorToStart);
                }
            finally
                {
                Thread.currentThread().setPriority(priorityOriginal);
                }
            }
        public void stopMasking()
            {
            m_doMasking = false;
            }
        private static String repeatChars(char c, int length)
                                                          throws RuntimeException
            {
            if (length < 0)
                {
                throw new RuntimeException(
                    "repeatChars length is negative");
                }
            StringBuffer sb     = new StringBuffer(length);
            int          i;
            for (i = 0; i < length; i++)
                {
                sb.append(c);
                }
            return sb.toString();
            }
        }

    public static final char[] getPassword(
        String prompt) throws
        RuntimeException
        {
        return readPassword(prompt);
        }
        
    public static final char[] readPassword(String prompt) throws
        RuntimeException
        {
        try
            {
            StreamMasker masker        =
                new StreamMasker(System.out, prompt);
            Thread    threadMasking = new Thread(masker);
            int       firstByte     = -1;
            PushbackInputStream inStream = null;
            try
                {
                // Masking runs only while the first byte is awaited; stopMasking in finally ends
                // the thread even if read throws.
                threadMasking.start();
                inStream = new PushbackInputStream(System.in);
                firstByte = inStream.read();
                }
            finally
                {
                masker.stopMasking();
                }
            try
                {
                // Joining ensures the last redraw and cursor reset are printed before any later
                // output.
                threadMasking.join();
                }
            catch (InterruptedException e)
                {
                throw new RuntimeException(
                    "Interrupt occurred when reading password");
                }
            // -1 means input closed before any byte arrived.
            if (firstByte == -1)
                {
                throw new RuntimeException(
                    "Console input ended unexpectedly");
                }
            if (System.out.checkError())
                {
                throw new RuntimeException(
                    "Console password prompt output error");
                }
            // The first byte was consumed only to detect typing; pushing it back makes it part of
            // the line.
            inStream.unread(firstByte);
            return convertPushbackInputStreamToCharArray(inStream);
            }
        catch (IOException e)
            {
            throw new RuntimeException(
                "I/O error occurred when reading password");
            }
        }
    /**
     * Reads one line from the stream as UTF-8 and returns it as the password characters.
     */
    private static char[] convertPushbackInputStreamToCharArray(PushbackInputStream inStream) throws IOException
    {
        // Reads byte by byte up to the line feed, so a line typed ahead stays in System.in for the
        // next prompt, and a bare newline yields an empty array at once. Decodes as UTF-8 whatever
        // the platform charset, and drops the line terminator (LF or CR LF).
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = inStream.read(); b != -1 && b != '\n'; b = inStream.read())
            {
            line.write(b);
            }
        String password = line.toString("UTF-8");
        if (password.endsWith("\r"))
            {
            password = password.substring(0, password.length() - 1);
            }
        return password.toCharArray();
    }
    }

    /**
     *  Print the prompt, read password
     * @param passwordName - name of the password shown in the prompt
     * @return char[] - password, or null if empty
     */
    public static final char[] getPasswordFromConsole (String passwordName)
    {
        String prompt = "Enter " + passwordName + ":";
        char[] ret_password = ConsolePasswordGetter.getPassword(prompt);
        // An empty line becomes null, which callers treat as a missing password.
        if ( ret_password.length > 0 ) {
            return ret_password;
        } else
        {
            return null;
        }
    }
}
