/*
 * Gathers static helpers around a call graph and one callee resolver: stage chains, graph walks,
 * collection and I/O routines, Java and JavaScript parsing, classpath manifests and vulnerability
 * tracing. In analyzeVulnerability, callsMember and matchesName pick the nodes that match each
 * vulnerable element, PathSearch looks for a path from every root to that element, and
 * classifyOrigin with hasApplicationFrame turn each path into frames or drop it.
 * writeClasspathManifest fills one builder and one set of paths through addExtensionJars and
 * appendEntry. The two static weak references are the only shared state, read by trimCachesIfLow.
 * Checked I/O failures are rethrown unchecked through sneakyThrow.
 */
package unnamed;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.mozilla.javascript.CompilerEnvirons;
import org.mozilla.javascript.Parser;
import org.mozilla.javascript.ast.AstRoot;

import lorlerix.analysis.utils.LoggerQueueSingleton;
import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerableElement;
import lorlerix.via.api.vulnerability.mapping.VulnerableElement;
import lorlerix.via.api.vulnerability.update.AnalysisCodeInvocation;
import lorlerix.via.api.vulnerability.update.AnalysisVulnerabilityTrace;
import lorlerix.via.api.vulnerability.update.AnalysisVulnerableElement;
import lorlerix.via.api.vulnerability.update.GlobalVulnerabilityAnalysisResult;

/**
 * Only resolveCallee and getCalleeType are instance methods; all other members are static and need
 * no instance.
 */
public final class CallGraphFactory implements CalleeResolver
{
    /**
     * Read only in trimCachesIfLow, where the referent is cast to ClassHierarchy; a null field or
     * a cleared referent skips the pass that resets per-class caches.
     */
    public static WeakReference graphRef;
    /**
     * Read only in trimCachesIfLow, where the referent is cast to CacheEntry and both its primary
     * and secondary maps are cleared; null or cleared means nothing is cleared.
     */
    public static WeakReference scopeRef;
    
    @Override
    public final Annotatable resolveCallee(final CallGraphNode callNode, final TypeContext context, final Statement callee, final OriginHolder[] holders) {
        if (callee == null) {
            throw new IllegalArgumentException("callee is null");
        }
        // The cast to MethodStatement runs only when isMethod() is true, because of the
        // short-circuit, so non-method statements return null without being cast.
        if (!callee.isMethod() || !((MethodStatement)callee).isStub) {
            return null;
        }
        final StubInfo stubInfo = new StubInfo(context, callNode.getSite());
        return new StubResolution(stubInfo);
    }
    
    @Override
    public final CalleeType getCalleeType(final CallGraphNode callNode, final TypeContext ctx) {
        // Gives UNKNOWN for every node and context, without looking at either.
        return CalleeTypes.UNKNOWN;
    }
    
    /**
     * Builds the chain inside out: each block wraps the chain so far, so the last stage added is
     * the outermost. With maxDepth 2 and no skip flags the nesting, outer to inner, is Throw,
     * Field, Return, Dispatch, Receiver, Hierarchy, Context, Terminal. With every skip flag set
     * and maxDepth 0, only the TerminalStage is left. ci is used only when dispatch is not
     * skipped.
     */
    public static CallStage buildCallChain(final ClassHierarchy ci, final AnalysisOptions options, final ChainContext context) {
        if (options == null) {
            throw new IllegalArgumentException("null options");
        }
        CallStage stage = new TerminalStage();
        if (options.flags.maxDepth > 0) {
            stage = new CompositeStage(new ContextStage(context), stage);
        }
        if (!options.flags.skipDispatch) {
            stage = new CompositeStage(new DispatchStage(), new CompositeStage(new CompositeStage(new ReceiverStage(), new HierarchyStage(ci)), stage));
        }
        if (!options.flags.skipFields) {
            stage = new CompositeStage(new FieldStage(), new CompositeStage(new ReturnStage(), stage));
        }
        if (!options.flags.skipDispatch && !options.flags.skipFields) {
            stage = new CompositeStage(new ThrowStage(), stage);
        }
        return stage;
    }
    
    /**
     * Counts successors of source in the template's order and returns the position of target,
     * compared by identity rather than equals. For successors [a, b, c] and target c the result is
     * 2. A target that is not a successor throws CheckFailure.
     */
    public static int indexOfEdge(final EdgeSource template, final EdgeNode source, final EdgeNode target) {
        int index = 0;
        for (final Object n : Sequences.of(template.successors(source))) {
            if (n == target) {
                return index;
            }
            ++index;
        }
        throw new CheckFailure();
    }
    
    /**
     * Method statements give the statements gathered from their body by a BodyCollector. Any other
     * statement is cast to BodyStatement, so a statement that is neither throws
     * ClassCastException.
     */
    public static Collection getOutgoing(final Statement m) throws AnalysisException {
        if (m == null) {
            throw new IllegalArgumentException("m is null");
        }
        if (m.isMethod()) {
            return collectVisited(((MethodStatement)m).getBody());
        }
        return ((BodyStatement)m).getBodyStatements();
    }
    
    /**
     * Fills one list through a StatementCollector that every non-null value accepts, in array
     * order; null entries are skipped. collectVisited below is the same walk with a BodyCollector.
     */
    public static List flattenAll(final Visitable[] values) {
        final LinkedList collected = new LinkedList();
        final StatementCollector collector = new StatementCollector(collected);
        for (final Visitable value : values) {
            if (value != null) {
                value.accept(collector);
            }
        }
        return collected;
    }
    
    private static List collectVisited(final Visitable[] values) {
        final LinkedList collected = new LinkedList();
        final BodyCollector collector = new BodyCollector(collected);
        for (final Visitable value : values) {
            if (value != null) {
                value.accept(collector);
            }
        }
        return collected;
    }
    
    /**
     * Runs the reachability analyzer over a read-only view of the graph. It then stores, in graph
     * iteration order, each node's reached state together with the model's budget. A cancellation
     * is wrapped in the unchecked WrappedCancellation, so callers need not declare
     * CancelledException.
     */
    public static Map mapResults(final CallGraph completed, final Map providers) {
        try {
            final ReachabilityFramework model = new ReachabilityModel(unmodifiableGraph(completed), providers);
            final ReachabilityAnalyzer analyzer = new ReachabilityAnalyzer(model);
            analyzer.run(null);
            final Map results = new LinkedHashMap();
            for (final CallGraphNode node : completed) {
                final ReachabilityState state = analyzer.stateOf(node);
                results.put(node, new ReachabilityEntry(state.reached, model.budget));
            }
            return results;
        }
        catch (CancelledException e) {
            throw new WrappedCancellation(e);
        }
    }
    
    /**
     * Applies function once per node. The LinkedHashMap keeps the graph's iteration order, and a
     * node seen twice keeps only its last value.
     */
    public static Map mapEach(final CallGraph completed, final Function function) {
        final Map results = new LinkedHashMap();
        for (final CallGraphNode node : completed) {
            results.put(node, function.apply(node));
        }
        return results;
    }
    
    /**
     * Reads the ORIGIN annotation and accepts only an OriginAnnotation or an OriginHolder. A
     * missing annotation gives null. Any other kind reaches fail, which always throws
     * CheckFailure, so the final return null is never reached.
     */
    public static ClassInfo getMethodOf(final Annotatable p) {
        if (p == null) {
            throw new IllegalArgumentException("c is null");
        }
        final Object annotation;
        if ((annotation = p.get(AnnotationKeys.ORIGIN)) == null) {
            return null;
        }
        if (annotation instanceof OriginAnnotation) {
            return ((OriginAnnotation)annotation).origin;
        }
        if (annotation instanceof OriginHolder) {
            return ((OriginHolder)annotation).origin();
        }
        fail("Unexpected: " + annotation.getClass());
        return null;
    }
    
    /**
     * Each loader gets an index built from the scope's roots and its own new ConcurrentHashMap;
     * nothing is shared between loaders made by separate calls.
     */
    public static ScopeLoader createScope(final Scope cp) {
        if (cp == null) {
            throw new IllegalArgumentException("null scope");
        }
        final ScopeIndex roots = new ScopeIndex(cp.roots);
        return new ScopeLoader(cp, roots, new ConcurrentHashMap());
    }
    
    /**
     * A null token counts as never cancelled. Otherwise the token's reason is carried into the
     * thrown CancelledException.
     */
    public static void checkCancelled(final CancelToken token) throws CancelledException {
        if (token == null) {
            return;
        }
        if (token.isCancelled()) {
            throw CancelledException.create(token.reason());
        }
    }
    
    public static String[] getBootClassPath() {
        String path = null;
        final String version = System.getProperty("java.specification.version");
        // Java 9 and later have no "sun.boot.class.path" (their versions do not start with "1."),
        // so the jmods under JAVA_HOME are listed instead. An IOException leaves path null, which
        // ends in the IllegalStateException below.
        if (!version.startsWith("1.")) {
            final String javaHome = System.getenv("JAVA_HOME");
            try (Stream<Path> jmods = Files.list(Paths.get(javaHome, "jmods"))) {
                path = jmods.map(Path::toString).collect(Collectors.joining(File.pathSeparator));
            }
            catch (IOException ex) {}
        }
        else {
            path = System.getProperty("sun.boot.class.path");
        }
        if (path == null) {
            throw new IllegalStateException("could not find boot classpath");
        }
        // Keeps only entries that end in .jar or .jmod and exist on disk. For example, "a.jar",
        // "b.zip" and "gone.jar" give just ["a.jar"] when a.jar exists and gone.jar does not.
        final String[] split = path.split(File.pathSeparator);
        final ArrayList<String> jars = new ArrayList<String>();
        for (final String entry : split) {
            if ((entry.endsWith(".jar") || entry.endsWith(".jmod")) && new File(entry).exists()) {
                jars.add(entry);
            }
        }
        return jars.toArray(new String[jars.size()]);
    }
    
    /**
     * Returns an insertion-ordered LinkedHashMap under the HashMap type, so iteration follows
     * insertion order; s is the initial capacity.
     */
    public static HashMap newLinkedHashMap(final int s) {
        return new LinkedHashMap(s);
    }
    
    public static HashMap copyHashMap(final Map t) {
        if (t == null) {
            throw new IllegalArgumentException("null t");
        }
        return new LinkedHashMap(t);
    }
    
    /**
     * Same as newLinkedHashMap but for sets; getOrCreateSet uses it with capacity 2.
     */
    public static HashSet newLinkedHashSet(final int s) {
        return new LinkedHashSet(s);
    }
    
    public static HashSet copyLinkedHashSet(final Collection s) {
        if (s == null) {
            throw new IllegalArgumentException("null s");
        }
        return new LinkedHashSet(s);
    }
    
    /**
     * Consumes the iterator to count its elements, so the iterator is exhausted afterwards.
     */
    public static int countElements(final Iterator it) {
        if (it == null) {
            throw new IllegalArgumentException("it == null");
        }
        int count;
        for (count = 0; it.hasNext(); ++count) {
            it.next();
        }
        return count;
    }
    
    public static Iterator filterInstances(final Iterator source, final Class type) {
        // Lazily keeps only values that are instances of type and casts them. Nulls are dropped,
        // because isInstance(null) is false.
        return new MappedIterator(new FilteredIterator(source, value -> type.isInstance(value)), value -> type.cast(value));
    }
    
    /**
     * A key that is missing, or mapped to null, gets a new ordered set of capacity 2 stored under
     * it. An existing value that is not a Set throws ClassCastException.
     */
    public static Set getOrCreateSet(final Map m, final Object k) {
        if (m == null) {
            throw new IllegalArgumentException("M is null");
        }
        Set set;
        if ((set = (Set) m.get(k)) == null) {
            set = newLinkedHashSet(2);
            m.put(k, set);
        }
        return set;
    }
    
    /**
     * Same rule as getOrCreateSet, with an ArrayList created for an absent or null key.
     */
    public static List getOrCreateList(final Map m, final Object k) {
        if (m == null) {
            throw new IllegalArgumentException("M is null");
        }
        List list;
        if ((list = (List) m.get(k)) == null) {
            list = new ArrayList();
            m.put(k, list);
        }
        return list;
    }
    
    /**
     * Same rule as getOrCreateSet, with an ordered map of capacity 2 created for an absent or null
     * key.
     */
    public static Map getOrCreateMap(final Map m, final Object k) {
        if (m == null) {
            throw new IllegalArgumentException("M is null");
        }
        Map map;
        if ((map = (Map) m.get(k)) == null) {
            map = newLinkedHashMap(2);
            m.put(k, map);
        }
        return map;
    }
    
    /**
     * This and the two helpers below all signal a broken condition with the unchecked
     * CheckFailure, with or without a message.
     */
    public static void requireWithMessage(final boolean condition, final String message) {
        if (!condition) {
            throw new CheckFailure(message);
        }
    }
    
    public static void require(final boolean condition) {
        if (!condition) {
            throw new CheckFailure();
        }
    }
    
    public static void fail(final String msg) {
        throw new CheckFailure(msg);
    }
    
    public static UnmodifiableDirected unmodifiableDirected(final DirectedGraph base) {
        return new UnmodifiableDirected(base);
    }
    
    /**
     * Chooses the wrapper by runtime type: directed graphs get UnmodifiableDirected, and all other
     * graphs get UnmodifiableGraph.
     */
    public static Graph unmodifiableGraph(final Graph base) {
        if (base instanceof DirectedGraph) {
            return new UnmodifiableDirected((DirectedGraph)base);
        }
        return new UnmodifiableGraph(base);
    }
    
    /**
     * Walks g from all nodes in C and collects every node the walker yields, without duplicates
     * and in visit order.
     */
    public static Set reachableFrom(final Graph g, final Collection C) {
        if (C == null) {
            throw new IllegalArgumentException("C is null");
        }
        final HashSet reachable = new LinkedHashSet();
        final Iterator iterator = iteratorOver(g, C.iterator());
        while (iterator.hasNext()) {
            reachable.add(iterator.next());
        }
        return reachable;
    }
    
    /**
     * Picks the walker by runtime type, the same way unmodifiableGraph does.
     */
    public static GraphWalker iteratorOver(final Graph g, final Iterator ie) {
        if (ie == null) {
            throw new IllegalArgumentException("null ie");
        }
        if (g instanceof DirectedGraph) {
            return new DirectedGraphIterator((DirectedGraph)g, ie);
        }
        return new GraphIterator(g, ie);
    }
    
    public static Iterable iterableOf(final Graph graph) {
        if (graph == null) {
            throw new IllegalArgumentException("graph == null");
        }
        // Each call to iterator() builds a new walk over a read-only view, seeded from a full
        // iteration of the graph, so the Iterable can be traversed more than once.
        return () -> {
            final Graph G = graph;
            if (G == null) {
                throw new IllegalArgumentException("G == null");
            }
            else {
                return iteratorOver(unmodifiableGraph(graph), Traversals.of((G instanceof DirectedGraph) ? new DirectedGraphIterator((DirectedGraph)G) : new GraphIterator(G)));
            }
        };
    }
    
    // counts the set bits by summing adjacent groups of growing width
    public static int bitCount(final int i) {
        // Worked example for 11 (binary 1011): the pair step gives 1 + 1 for bits 3 and 2 and 0 +
        // 1 for bits 1 and 0, so pairs holds 1 and 2. The nibble step adds these to 3, and every
        // higher group adds 0, giving 3.
        final int oddBits = (i & 0xAAAAAAAA) >>> 1;
        final int evenBits = i & 0x55555555;
        final int pairs = oddBits + evenBits;
        final int pairsHigh = (pairs & 0xCCCCCCCC) >>> 2;
        final int pairsLow = pairs & 0x33333333;
        final int nibbles = pairsHigh + pairsLow;
        final int nibblesHigh = (nibbles & 0xF0F0F0F0) >>> 4;
        final int nibblesLow = nibbles & 0xF0F0F0F;
        final int bytes = nibblesHigh + nibblesLow;
        final int bytesHigh = (bytes & 0xFF00FF00) >>> 8;
        final int bytesLow = bytes & 0xFF00FF;
        final int halves = bytesHigh + bytesLow;
        final int halvesHigh = (halves & 0xFFFF0000) >>> 16;
        final int halvesLow = halves & 0xFFFF;
        return halvesHigh + halvesLow;
    }
    
    /**
     * The pattern must match the whole absolute path, because matches() is used. Directories are
     * added only when they match, but they are descended into whether they match or not. A path
     * that cannot be listed gives an empty list. Results keep discovery order.
     */
    public static Collection listFilesRecursive(final File dir, final boolean useRecursion, final Pattern pattern) {
        final File[] res = dir.listFiles();
        if (res == null) {
            return Collections.emptyList();
        }
        final HashSet files = new LinkedHashSet();
        for (final File f : res) {
            if (pattern == null || pattern.matcher(f.getAbsolutePath()).matches()) {
                files.add(f);
            }
            if (useRecursion && f.isDirectory()) {
                files.addAll(listFilesRecursive(f, useRecursion, pattern));
            }
        }
        return files;
    }
    
    /**
     * Copies s in 1 KB chunks until read returns -1 and does not close s. The throw in front of
     * sneakyThrow only satisfies the compiler, since sneakyThrow always throws the IOException
     * itself.
     */
    public static byte[] readFully(final InputStream s) {
        if (s == null) {
            throw new IllegalArgumentException("null s");
        }
        try {
            final ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try {
                final byte[] buf = new byte[1024];
                int r;
                for (r = s.read(buf); r != -1; r = s.read(buf)) {
                    bos.write(buf, 0, r);
                }
                return bos.toByteArray();
            }
            finally {
                bos.close();
            }
        }
        catch (IOException e) {
            throw sneakyThrow(e);
        }
    }
    
    /**
     * Reads only what available() reports, each round into a buffer of that size. It stops once
     * available() is 0, even if the stream has not reached its end.
     */
    public static byte[] readAvailable(final InputStream in) {
        if (in == null) {
            throw new IllegalArgumentException("in == null");
        }
        try {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            while (in.available() > 0) {
                final byte[] buffer = new byte[in.available()];
                final int read = in.read(buffer);
                if (read > 0) {
                    out.write(buffer, 0, read);
                }
            }
            return out.toByteArray();
        }
        catch (IOException e) {
            throw sneakyThrow(e);
        }
    }
    
    /**
     * Copies every stream in order into the file, closing each after copying; the file is
     * overwritten.
     */
    public static File writeAll(final File t, final InputStream... streams) {
        try {
            // The output file and each input are closed in finally blocks, so an I/O error still
            // closes the output and the stream being read. All streams share one 1 KB buffer.
            final FileOutputStream fos = new FileOutputStream(t);
            try {
                final byte[] buf = new byte[1024];
                for (final InputStream s : streams) {
                    try {
                        int r;
                        while ((r = s.read(buf)) != -1) {
                            fos.write(buf, 0, r);
                        }
                    }
                    finally {
                        s.close();
                    }
                }
            }
            finally {
                fos.close();
            }
            return t;
        }
        catch (IOException e) {
            throw sneakyThrow(e);
        }
    }
    
    /**
     * n is fixed at 4096. bitCount(4096) is 1, so the power-of-two check passes. v then doubles
     * from 1 until it equals 4096, which happens at k = 12, so the result is 12.
     */
    public static int computeLog2Size() {
        final int n = 4096;
        if (bitCount(n) != 1) {
            throw new IllegalArgumentException();
        }
        int k = 0;
        int v = 1;
        while (k < 31) {
            if (v == n) {
                return k;
            }
            ++k;
            v <<= 1;
        }
        throw new CheckFailure();
    }
    
    public static Object newSoftRef(final Object r) {
        return new SoftReference(r);
    }
    
    /**
     * Null gives null. A SoftReference gives its referent, which is null once the collector has
     * cleared it. Any other object throws IllegalArgumentException.
     */
    public static Object softRefGet(final Object wr) {
        if (wr == null) {
            return null;
        }
        if (!(wr instanceof SoftReference)) {
            throw new IllegalArgumentException("not ( reference instanceof java.lang.ref.SoftReference ) ");
        }
        return ((SoftReference)wr).get();
    }
    
    /**
     * Compares usage against the heap currently committed (totalMemory), not the maximum. For
     * example, 300 MB free of 1000 MB gives mfrac 0.7, so caches are cleared; 600 MB free gives
     * 0.4, and the method returns at once.
     */
    public static void trimCachesIfLow() {
        // fraction of the heap currently in use
        final float mfrac = 1.0f - (float) Runtime.getRuntime().freeMemory() / Runtime.getRuntime().totalMemory();
        if (mfrac < 0.5f) {
            return;
        }
        ClassHierarchy ci = null;
        // A referent that is not a CacheEntry throws ClassCastException here.
        final CacheHolder ce = (CacheEntry)((scopeRef == null) ? null : scopeRef.get());
        if (ce != null) {
            ce.state.secondary.clear();
            ce.state.primary.clear();
        }
        if (graphRef != null) {
            ci = (ClassHierarchy)graphRef.get();
        }
        if (ci != null) {
            // ClassNode entries reset their own caches. For other class entries, each
            // BodyStatement member drops its cached body.
            for (final ClassInfo info : ci) {
                if (info instanceof ClassNode) {
                    ((ClassNode)info).resetCaches();
                }
                else {
                    for (final Statement statement : info.members()) {
                        if (statement instanceof BodyStatement) {
                            ((BodyStatement)statement).cachedBody = null;
                        }
                    }
                }
            }
        }
    }
    
    public static AstRoot parseScript(final String path) {
        // Turns shebang lines into // comments rather than removing them, so the Rhino parser
        // accepts the file and line numbers stay the same. A read failure surfaces as
        // ResolveException from readLines.
        final String script = String.join(System.lineSeparator(), readLines(Paths.get(path)).stream().map(line -> {
            if (line.startsWith("#!")) {
                return "//" + line;
            }
            else {
                return line;
            }
        }).collect(Collectors.toList()));
        final JsErrorCollector errors = new JsErrorCollector();
        final CompilerEnvirons config = new CompilerEnvirons();
        config.setErrorReporter(errors);
        config.setReservedKeywordAsIdentifier(true);
        config.setIdeMode(true);
        final Parser parser = new Parser(config, config.getErrorReporter());
        return parser.parse(script, path, 1);
    }
    
    public static CompilationUnit parseJavaFile(final File fileRequest) throws IOException {
        // Reads with the platform default charset and joins the lines with the platform separator.
        // The parser uses the JLS3 level with source level 1.7 and binding recovery, and createAST
        // gets no progress monitor.
        final String content = String.join(System.lineSeparator(), com.google.common.io.Files.readLines(fileRequest, Charset.defaultCharset()));
        final ASTParser parser = ASTParser.newParser(AST.JLS3);
        parser.setBindingsRecovery(true);
        parser.setSource(content.toCharArray());
        parser.setKind(ASTParser.K_COMPILATION_UNIT);
        final Hashtable options = JavaCore.getOptions();
        options.put(JavaCore.COMPILER_SOURCE, JavaCore.VERSION_1_7);
        parser.setCompilerOptions(options);
        return (CompilationUnit)parser.createAST(null);
    }
    
    public static Set writeClasspathManifest(final String classpath, final String appPath, final String manifestPath, final Set hints) {
        final Set included = new HashSet();
        final StringBuilder manifest = new StringBuilder();
        // Every manifest starts with these two fixed primordial lines. Extension lines follow, and
        // the Application line is last with no trailing CRLF.
        manifest.append("Primordial,Java,stdlib,none\r\nPrimordial,Java,jarFile,primordial.jar.model\r\n");
        // Example: classpath "lib/a.jar" and "lib/b.jar" with a hint naming a.jar, and an appPath
        // "app.jar" that is a regular file. This writes the two primordial lines,
        // "Extension,Java,jarFile,lib/a.jar" and "Application,Java,jarFile,app.jar", and returns
        // the paths lib/a.jar and app.jar.
        final String[] jarFiles = classpath.split(String.valueOf(File.pathSeparatorChar));
        addExtensionJars(appPath, hints, manifest, jarFiles, included);
        // A regular file ending in .jar is listed as jarFile; anything else, including a missing
        // path, is listed as binaryDir.
        if (Files.isRegularFile(Paths.get(appPath)) && appPath.endsWith(".jar")) {
            appendEntry(manifest, "Application,Java,jarFile,", Paths.get(appPath), included, false);
        }
        else {
            appendEntry(manifest, "Application,Java,binaryDir,", Paths.get(appPath), included, false);
        }
        // Files.newBufferedWriter with no options creates the manifest or truncates an existing
        // one.
        try (final BufferedWriter out = Files.newBufferedWriter(Paths.get(manifestPath))) {
            out.write(manifest.toString());
        }
        catch (IOException e) {
            throw sneakyThrow(e);
        }
        return included;
    }
    
    public static void addExtensionJars(final String appPath, final Set hints, final StringBuilder manifest, final String[] jarFiles, final Set included) {
        for (final String jar : jarFiles) {
            // A jar is taken when its file name occurs anywhere in the text of the whole hint set.
            // Matching is by substring, so one name can also match inside a longer hint.
            if (hints.toString().contains(new File(jar).getName())) {
                final Path toLoad;
                if (Files.isRegularFile(toLoad = Paths.get(jar))) {
                    // Skips a jar whose file name occurs in appPath, so the application archive is
                    // not also listed as an extension. Paths that are not regular files are
                    // skipped as well.
                    if (appPath.contains(toLoad.getFileName().toString())) {
                        continue;
                    }
                    appendEntry(manifest, "Extension,Java,jarFile,", toLoad, included, true);
                }
            }
        }
    }
    
    /**
     * Every appended path is recorded in included. eol is true only for extension lines, which
     * keeps the final Application line without a line break.
     */
    private static void appendEntry(final StringBuilder manifest, final String prefix, final Path path, final Set included, final boolean eol) {
        included.add(path);
        manifest.append(prefix + path);
        if (eol) {
            manifest.append("\r\n");
        }
    }
    
    public static List<String> readLines(final Path path) {
        final List<String> lines = new ArrayList<String>();
        // Opens the canonical path with FileReader, which decodes with the default charset. Any
        // failure, including a missing file, becomes a ResolveException that names the path.
        try (final FileReader fileReader = new FileReader(path.toFile().getCanonicalPath())) {
            try (final BufferedReader bufferedReader = new BufferedReader(fileReader)) {
                String currentLine;
                while ((currentLine = bufferedReader.readLine()) != null) {
                    lines.add(currentLine);
                }
            }
        }
        catch (Exception ex) {
            throw new ResolveException("Cannot read line in file " + path.toString());
        }
        return lines;
    }
    
    public static GlobalVulnerabilityAnalysisResult analyzeVulnerability(CallGraph graph, final AnalysisLibVulnerableElement vulnerabilityToAnalyze, LoggerQueueSingleton logger) throws AnalysisException {
         // Phase one pairs each matching node with (element, library). A node matched only this
         // way decides whether phase two searches for that element; the path search itself uses
         // only the element name.
         Set<ReachabilityResult> vulnerabilities = new HashSet<ReachabilityResult>();
        final Map<ReachabilityResult, Set<List<CallGraphNode>>> pathPerElements = new HashMap<ReachabilityResult, Set<List<CallGraphNode>>>();
        
        Set<String> visitedVulnerabilities = new HashSet<>();

        for (VulnerableElement vulnerableElement : vulnerabilityToAnalyze.getElements()) {
            //check if element was already checked
            if (!visitedVulnerabilities.contains(vulnerableElement.getElement())) {
                visitedVulnerabilities.add(vulnerableElement.getElement());

                //pair every call graph node whose name matches the vulnerable element with that element and its vulnerability
                for (CallGraphNode node : graph) {
                    if (callsMember(node, vulnerableElement.getElement())) {
                        ReachabilityResult vulnerabilityInPoint = new ReachabilityResult(node, new ReachabilityResult(vulnerableElement.getElement(), vulnerabilityToAnalyze));

                        vulnerabilities.add(vulnerabilityInPoint);
                    }
                }
            }
        }

        // Phase two runs once per distinct element name and searches from every root. Each path
        // found is copied into a LinkedList and grouped under an (element, library) key, so
        // identical paths found from different roots collapse inside the set.
        Set<String> visited = new HashSet<>();
        for (ReachabilityResult match : vulnerabilities) {
            if (!visited.contains(((ReachabilityResult) match.second).first)) {
                String element = (String) ((ReachabilityResult) match.second).first;
                visited.add(element);
                AnalysisLibVulnerableElement library = (AnalysisLibVulnerableElement) ((ReachabilityResult) match.second).second;
                NameMatchPredicate matchPredicate = new NameMatchPredicate(element);
                Collection<CallGraphNode> roots = graph.getRoots();
                for (CallGraphNode root : roots) {
                    List<CallGraphNode> path = new PathSearch(graph, root, matchPredicate).find();
                    if (path != null) {
                        LinkedList<CallGraphNode> cloned = new LinkedList<>();
                        cloned.addAll(path);

                        ReachabilityResult reach = new ReachabilityResult(element, library);
                        if (pathPerElements.containsKey(reach)) {
                            pathPerElements.get(reach).add(cloned);
                        } else {
                            pathPerElements.put(reach, new HashSet<>());
                            pathPerElements.get(reach).add(cloned);
                        }
                    }
                }
            }
        }

        // Phase three turns every stored path into one trace of frames, in path order, under an
        // AnalysisVulnerableElement for its element.
        GlobalVulnerabilityAnalysisResult result = new GlobalVulnerabilityAnalysisResult();

        for (ReachabilityResult rt : pathPerElements.keySet()) {
            
            AnalysisLibVulnerableElement vu = (AnalysisLibVulnerableElement) rt.second;
            String element = (String) rt.first;
            Set<List<CallGraphNode>> traces = pathPerElements.get(rt);
            AnalysisVulnerableElement analysisVulnerabilityInElement = new AnalysisVulnerableElement(element);
            for (List<CallGraphNode> path : traces) {
                AnalysisVulnerabilityTrace vulnerabilityTrace = new AnalysisVulnerabilityTrace(vu.getVulnerability());

                for (CallGraphNode node : path) {
                    String stackType = classifyOrigin(node.getSite().getOwner());
                    
                    Object file = node.getSite().getLocation();
                    int line = -1;
                    // The rewrites below change the signature text. For example,
                    // "a/b/C.m(I,La/D;)V" becomes "a/b/C.m(I,a/D;)V", then "a.b.C.m(I,a.D;)V",
                    // then "a.b.C.m(I,a.D)V".
                    String method = node.getSite().getOwner().getDescriptor().signature.toString();
                    if (method.contains(",L")) {
                        method = method.replaceAll(",L", ",");
                    }
                    if (method.contains("/")) {
                        method = method.replaceAll("/", ".");
                    }
                    if (method.contains(";")) {
                        method = method.replaceAll(";", "");
                    }

                    if (node.getSite() != null && node.getSite().getPosition() != null) {
                        line = node.getSite().getPosition().getLine();
                    }
                    
                    // The whole path is checked on its first node, so a path with no application
                    // frame drops its trace before any frame is added. For every other path the
                    // check passes at each node.
                    if (!hasApplicationFrame(path)) {
                        vulnerabilityTrace = null;
                        break;
                    }
                    
                    String fileName = node.getSite().getOwner().getSourceFile();
                    // isBlank covers null, empty and whitespace-only names. For ClassNode owners
                    // the name of the class reference's target is used instead, when it has one.
                    if (StringUtils.isBlank(fileName)) {
                        if (node.getSite().getOwner() instanceof ClassNode){
                            final ClassNode classNode = (ClassNode) node.getSite().getOwner();
                            if(classNode.classRef.target != null) {
                                fileName = classNode.classRef.target.name();
                            }

                        }
                    } 
                    // Frames are labelled with the cleaned signature plus ":" and the site's
                    // location. line stays -1 when the site has no position.
                    AnalysisCodeInvocation ai = new AnalysisCodeInvocation(stackType, method + ":" + file.toString(), fileName, line);
                     vulnerabilityTrace.add(ai);
                }
                if (vulnerabilityTrace != null) {
                    analysisVulnerabilityInElement.getVulnerableTraces().add(vulnerabilityTrace);
                }
            }
            
            // Results are keyed by the library's sha1. An element is added even when every trace
            // was dropped, and then carries an empty trace list.
            result.add(vu.getSha1(), analysisVulnerabilityInElement);
        }

        // The full result is serialized with Gson for the log, so the log line grows with the
        // number of traces.
        logger.infoWithDebug(":paths " + new Gson().toJson(result), GlobalVulnerabilityAnalysisResult.class);
        return result;
    }

    /**
     * Classifies an owner by a case-insensitive substring of its kind text. "application" is
     * checked first, then "extension" maps to "library". A null owner, a null kind or any other
     * kind gives "unknown".
     */
    private static String classifyOrigin(ClassInfo owner) {
        String classification = "unknown";
        String kind = null;
        if (owner != null && owner.getKind() != null) {
            kind = owner.getKind().toString();
        }

        if (kind == null) {
            return classification;
        }

        if (kind.toLowerCase().contains("application")) {
            return "application";
        } else if (kind.toLowerCase().contains("extension")) {
            return "library";
        }

        return classification;
    }

    /**
     * Stops at the first frame classified as application. An empty path gives false.
     */
    private static boolean hasApplicationFrame(List<CallGraphNode> path) {
        boolean hasApplicationFrame = false;
        String applicationType = "application";
        for (CallGraphNode c : path) {
            String stackType = classifyOrigin(c.getSite().getOwner());
            if (stackType.toLowerCase().contains(applicationType.toLowerCase())) {
                hasApplicationFrame = true;
                break;
            }
        }
        
        return hasApplicationFrame;
    }    
    

    /**
     * Matches first by substring of the node's text. Otherwise, only for names with a dot, it
     * compares against the class name of the site's declaring type: first with ":" rewritten, then
     * with "$" rewritten. result is always false when matchesName is entered.
     */
    public static boolean callsMember(final CallGraphNode root, final String methodFullSignature) {
        boolean result = false;
        if (root.toString().contains(methodFullSignature)) return true;

        
        if (methodFullSignature.contains(".")) {
            final String separator = ":";
            result = matchesName(root, result, methodFullSignature, separator);
            
            if (!result) {
                final String innerSeparator = "$";
                result = matchesName(root, result, methodFullSignature, innerSeparator);
            }
        }
        
        
        return result;
    }



    private static boolean matchesName(final CallGraphNode root, boolean result, final String methodFullSignature, final String separator) {
        // Example with ":" and "com.x.A:foo": the first try looks for "com.x.A.foo" in the class
        // name, and the second for "com.x.A$foo". With "$", "com.x.O$I" is tried as "com.x.O.I"
        // and then unchanged.
        String m = methodFullSignature;
        if (methodFullSignature.contains(separator)) {
            m = methodFullSignature.replace(separator, ".");
        }
        
        if (root.getSite().getDeclaringType().getClassName().contains(m)) {
            result = true;
        }
        
        if (!result) {
            
            if (methodFullSignature.contains(separator)) {
                m = methodFullSignature.replace(separator, "$");
            }
            
            if (root.getSite().getDeclaringType().getClassName().contains(m)) {
                result = true;
            }
        }
        return result;
    }
    
    public static MergeStrategy newArchive(final File file, final Path destination, final ClassNameFilter classNameFilter, final boolean useConfigClasses, final String workDirName) {
        // An ear archive ignores useConfigClasses and workDirName. Other archives always pass true
        // as the third argument.
        if (FrameworkNames.getExtension(file.getName()).equals("ear")) {
            return new WarJarClassMerger(file, destination, classNameFilter);
        }
        // A non-null workDirName selects the six-argument constructor; null uses the five-argument
        // form.
        if (workDirName != null) {
            return new ArchiveResolver(file, destination, true, classNameFilter, useConfigClasses, workDirName);
        }
        return new ArchiveResolver(file, destination, true, classNameFilter, useConfigClasses);
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // At call sites T is inferred as RuntimeException, so the compiler accepts the call
        // without a throws clause. The cast is unchecked and erased, so the original checked
        // exception propagates unchanged.
        throw (T) thrown;
    }

}
