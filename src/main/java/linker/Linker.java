/*
 * Command-line entry point that links CSS into every HTML page under the working directory. main
 * parses the flags into ARGS, optionally moves CSS files into a new styles folder, finds the HTML
 * pages, and finds or creates one header.css per page. It then rewrites each header with @import
 * lines for the CSS in the matching folders, and finally has HTMLInjector add a link to that
 * header in each page. The header list is built in the same order as the page list, and injectCSS
 * pairs them by index. Static ARGS is read by nearly every method, so it must be set first.
 */
package linker;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static java.nio.file.Files.isDirectory;
import static java.nio.file.Files.newBufferedWriter;
import static linker.CLIArgument.INIT;
import static linker.CLIArgument.VERBOSE;
import static linker.CLIArgument.isValidInput;

public final class Linker{
    // arguments list, set here, used everywhere
    static Set<CLIArgument> ARGS;
    // directories
    public static final Path FROM_ROOT = Path.of("");
    /**
     * Relative to the working directory, like FROM_ROOT, which is the empty path that the page and
     * CSS walks start from.
     */
    public static final Path FROM_STYLE = Path.of("styles");

    public static void main(String[] args) throws IOException{
        try{
            // isValidInput either returns true or throws InvalidParameterException for the first
            // unknown flag, which the catch below, taking only IllegalStateException, does not
            // handle.
            if(isValidInput(args))
                ARGS = initialiseEnumSet(args);

            if(ARGS.contains(INIT))
                initialiseProjectFileStructure();
            else if(!isDirectory(FROM_STYLE))
                throw new IllegalStateException(
                        "ERROR: linker base file structure not initialised, run java -jar linker.jar -init to initialise");

            var htmlFiles = findHTMLFiles();
            var headers = initialiseHeaders(htmlFiles);
            linkCSS(headers, constructCSSDependencyMap());
            injectCSS(htmlFiles, headers);

            if(ARGS.contains(VERBOSE))
                System.out.println("LINKING COMPLETE!");
        }catch(IllegalStateException e){
            System.err.println(e.getMessage());
            System.out.println("LINKING FAILED!");
        }
    }

    /**
     * An EnumSet collapses repeated flags, so "-verbose -verbose" becomes one VERBOSE.
     */
    private static EnumSet<CLIArgument> initialiseEnumSet(String[] args){
        return Arrays.stream(args)
                .map(CLIArgument::fromString)
                .collect(Collectors.toCollection(() -> EnumSet.noneOf(CLIArgument.class)));
    }

    private static void initialiseProjectFileStructure(){
        try{
            // An existing styles folder is reported through the catch below as already
            // initialised, ending the program with status 1; the CSS list is walked across the
            // whole tree, not only the root.
            if(isDirectory(FROM_STYLE)) throw new IOException();
            // create list of all css files
            var cssFiles = Files.walk(FROM_ROOT)
                    .filter(path -> path.toString().endsWith(".css"))
                    .toList();
            initialiseStylesDirectory();
            moveCSSFromRoot(cssFiles);
        }catch(IOException e){
            System.err.println("Project already initialised!");
            // exit method and program
            System.exit(1);
        }
    }

    /**
     * Each file keeps only its file name in styles, so nested CSS lands flat in the styles root
     * and is then imported by every header as global.
     */
    private static void moveCSSFromRoot(List<Path> cssFiles) throws IOException{
        if(!cssFiles.isEmpty()){
            if(ARGS.contains(VERBOSE))
                System.out.println(cssFiles);
            System.err.println("WARNING: CSS files found in root folder, setting all as global css");
            // move all found css files to styles folder
            for(var file : cssFiles)
                Files.move(file, FROM_STYLE.resolve(file.getFileName()));
        }
    }

    private static void initialiseStylesDirectory() throws IOException{
        if(!isDirectory(FROM_STYLE)){
            if(ARGS.contains(VERBOSE))
                System.out.println("Initialising...");
            Files.createDirectory(FROM_STYLE);
        }
    }

    private static void linkCSS(List<Path> headers, Map<Path, List<Path>> dependencies) throws IOException{
        if(ARGS.contains(VERBOSE))
            System.out.println("Linking dependencies...");
        for(var header : headers)
            createHeadersAndWriteImports(dependencies, header);
        if(ARGS.contains(VERBOSE))
            System.out.println("Constructing headers -> " + headers);
    }

    /**
     * Walks the header's own name elements: for styles/about/header.css it tries styles, about and
     * header.css as keys, so it imports the root styles first, then every group whose folder is
     * also named about. Paths are made relative to the header's folder, so styles/b.css becomes
     * ../b.css. The writer truncates the file, so imports are rebuilt from scratch on each run.
     */
    private static void createHeadersAndWriteImports(Map<Path, List<Path>> dependencies, Path header)
            throws IOException{
        try(var writer = newBufferedWriter(header)){
            for(var subPath : header)
                if(dependencies.containsKey(subPath))
                    for(var css : dependencies.get(subPath))
                        importCss(writer, header.getParent().relativize(css));
        }
    }

    private static void injectCSS(List<Path> htmlFiles, List<Path> headers) throws IOException{
        // Pages and headers are paired by index; both lists have the same length and order because
        // headers comes from mapping htmlFiles.
        for(int i = 0; i < headers.size(); i++){
            if(ARGS.contains(VERBOSE))
                System.out.println("Injecting into " + htmlFiles.get(i).getFileName());
            // link the header relative to the page's own folder
            var injector = new HTMLInjector(htmlFiles.get(i), htmlFiles.get(i).toAbsolutePath().getParent()
                    .relativize(headers.get(i).toAbsolutePath()));
            // The injector has already read the page in its constructor; opening this writer
            // truncates the file, so swapping the two steps would read an empty page.
            try(var writer = newBufferedWriter(htmlFiles.get(i))){
                writer.write(injector.injectAndRetrieve());
            }
        }
    }

    /* create map of all styles in nested directories to be linked to headers */
    private static Map<Path, List<Path>> constructCSSDependencyMap() throws IOException{
        if(ARGS.contains(VERBOSE))
            System.out.println("Constructing dependencies...");

        // Groups by the last name of the parent folder only, so styles/b.css goes under styles and
        // styles/x/about/a.css under about; header.css files are left out so that no header
        // imports a header.
        var dependencies = Files.walk(FROM_STYLE)
                .filter(Linker::cssWithoutHeaderFiles)
                .collect(Collectors.groupingBy(p -> p.getParent().getFileName()));

        if(ARGS.contains(VERBOSE))
            printFoundCount(dependencies);

        return dependencies;
    }

    private static void printFoundCount(Map<Path, List<Path>> dependencies){
        // orElse(0) covers an empty map, where reduce finds no value.
        System.out.println("Found "
                + dependencies.values().stream().map(List::size).reduce(Integer::sum).orElse(0)
                + " dependencies -> "
                + dependencies.values().stream()
                .flatMap(Collection::stream)
                .map(Path::getFileName)
                .toList());
    }

    private static boolean cssWithoutHeaderFiles(Path p){
        var file = p.getFileName().toString();
        return file.endsWith(".css") && !file.equals("header.css");
    }

    /* find or create the header of every html file */
    private static List<Path> initialiseHeaders(List<Path> htmlFiles){
        return htmlFiles.stream()
                .map(Linker::getRelativeHeaderPath)
                .toList();
    }

    /**
     * For about.html it looks for any header.css under styles whose folder is named about, at any
     * depth and through links; two matches are an error, and none creates styles/about/header.css.
     * Pages that share a file name in different folders therefore share one header.
     */
    private static Path getRelativeHeaderPath(Path html){
        try{
            var htmlFileName = html.getFileName().toString();
            var headerPaths = find(FROM_STYLE, (path, attributes) ->
                    probableHeaderLocation(htmlFileName, path))
                    .toList();
            if(headerPaths.size() > 1) // multiple header.css files found
                throw new IllegalStateException(
                        "Multiple header instances found belonging to " + html + ", there should only be one");
            if(headerPaths.size() == 1) // every html file has a unique header.css file
                return headerPaths.get(0);
            // default header path has not been found, create it
            return warnAndInitialiseDefaultPath(htmlFileName);
        }catch(IOException e){
            e.printStackTrace();
            // Rethrown as IllegalStateException so that main reports it and prints LINKING FAILED.
            throw new IllegalStateException(
                    "ERROR: headers could not be constructed! (Files might be in use by another program)");
        }
    }

    private static Path warnAndInitialiseDefaultPath(String html) throws IOException{
        var defaultHeaderPath = getDefaultHeaderPath(html);
        System.err.println(
                "WARNING: \""
                        + html
                        + "\" pre-initialised header missing, initialising default -> "
                        + defaultHeaderPath);

        createNestedFile(defaultHeaderPath);
        return defaultHeaderPath;
    }

    /* create nested file path */
    private static void createNestedFile(Path path) throws IOException{
        Files.createDirectories(path.getParent()); // all header.css files are nested inside a folder
        Files.createFile(path);
    }

    /* search the whole tree below start, following links */
    private static Stream<Path> find(Path start,
                                     BiPredicate<Path, BasicFileAttributes> identifier) throws IOException{
        return Files.find(start, Integer.MAX_VALUE, identifier, FileVisitOption.FOLLOW_LINKS);
    }

    private static boolean probableHeaderLocation(String html, Path path){
        return path.endsWith("header.css")
                && path.getParent().endsWith(asDirectoryName(html));
    }

    /* return default header.css path -> directory named after html page
     * contained within styles folder */
    private static Path getDefaultHeaderPath(String html){
        // inputted path is an html file, strip ending, add css: .html -> "/styles/[input.html - .html]/header.css"
        return FROM_STYLE
                .resolve(asDirectoryName(html))
                .resolve("header.css");
    }

    private static Path asDirectoryName(String html){
        // Assumes a five-character .html suffix, which findHTMLFiles guarantees for every page
        // name passed here.
        return Path.of(html.substring(0, html.length() - 5)); // strip .html, return as path
    }

    private static List<Path> findHTMLFiles() throws IOException{
        // Root-level files have no parent in this relative walk, hence the null check; any file
        // whose folder path contains a dot, such as .git/x.html, is skipped.
        var html = Files.walk(FROM_ROOT) // walk directories, starting from the working directory
                .filter(p -> p.getParent() == null || !p.getParent().toString().contains(".")) // exclusive filter on nested dot files
                .filter(p -> p.getFileName().toString().endsWith(".html"))
                .toList();
        if(ARGS.contains(VERBOSE))
            System.out.println("Found " + html.size() + " html files -> " + html);
        return html;
    }

    /* write @import statements to style heads */
    private static void importCss(BufferedWriter writer, Path path) throws IOException{
        // Produces a line like @import url(../b.css); with separators turned into "/".
        writer.write("@import url("
                + path.toString().replace(FileSystems.getDefault().getSeparator(), "/")
                + ");");
        writer.newLine();
    }
}
