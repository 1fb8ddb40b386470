import nl.talrivel.ops.extensions.GetFreezeframe;

// Plays the library's caller: prints the freeze frame of the admin interface at args[0], with password args[1] if given.
public class Freezeframe
{
    public static void main(String[] args)
    {
        // A missing second argument passes null rather than an empty password.
        System.out.println(new GetFreezeframe().getFreezeframe(args[0], args.length > 1 ? args[1] : null));
    }
}
