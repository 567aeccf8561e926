package linker;

import java.security.InvalidParameterException;
import java.util.Arrays;

/**
 * Each constant carries the exact command-line spelling it is matched against.
 */
enum CLIArgument{
    INIT("-init"),
    VERBOSE("-verbose");

    private final String ARGUMENT;

    // construct enum value (predefined)
    CLIArgument(String ARGUMENT){
        this.ARGUMENT = ARGUMENT;
    }

    /* determine whether known parameters are contained in the args
     * cannot check whether parameter exists in args due to the fact that
     * there may exist some invalid parameter which is yet to be checked */
    public static boolean isValidInput(String[] args){
        // check if any arguments will throw IllegalArgumentException
        for(var argument : args)
            // check if any argument is not in CLIArgument values
            if(Arrays.stream(values())
                    .map(c -> c.ARGUMENT)
                    .noneMatch(c -> c.equals(argument)))
                throw new InvalidParameterException("unknown parameter \"" + argument + "\"");
        // Reached only when every argument matched a known spelling, so this never returns false;
        // an empty array also returns true.
        return true;
    }

    /* look up an argument by its command-line form */
    public static CLIArgument fromString(String arg){
        // Throws NoSuchElementException for an unknown spelling, so callers validate with
        // isValidInput first.
        return Arrays.stream(values())
                .filter(cli -> cli.ARGUMENT.equals(arg))
                .findFirst().orElseThrow();
    }
}
