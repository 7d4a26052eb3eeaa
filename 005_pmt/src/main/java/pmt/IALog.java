package pmt;

/**
 * The installer's log for the custom-code actions: the installer records what an action writes to
 * standard output.
 */
public class IALog
{
    public static void log(String message)
    {
        System.out.println(message);
    }
}
