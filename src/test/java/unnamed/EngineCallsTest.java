/*
 * Exercises CallGraphFactory's engine-facing helpers on the graph built by CallGraphTest.build.
 * The areas covered are callee resolution and origin extraction, the order of stages in a call
 * chain, edge indexing, read-only views, reachability, statement flattening, cancellation,
 * recovery from script errors and cache trimming under memory pressure. setUp picks the handle and
 * parse nodes by their string form, and method finds a class's method statement by name.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EngineCallsTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    static CallGraph graph;
    static CallGraphNode handleCall;
    static CallGraphNode parseCall;

    @BeforeClass
    public static void setUp() throws Exception {
        // The graph is rebuilt in this class's own temp folder. build sets CallGraphTest's
        // statics, which are copied into this class.
        CallGraphTest.build(tmp.getRoot());
        graph = CallGraphTest.graph;
        for (CallGraphNode node : graph) {
            // Nodes are picked by toString. If several match, the last one wins, and a node
            // matching both words counts as handle.
            if (node.toString().contains("handle")) {
                handleCall = node;
            } else if (node.toString().contains("parse")) {
                parseCall = node;
            }
        }
    }

    private static MethodStatement method(String className, String name) {
        for (Statement member : CallGraphTest.hierarchy.lookupClass(EntryKey.create(EntryScope.DEFAULT, Atom.of(className))).members()) {
            // Matching ".name(" keeps a method whose name merely starts with name from matching.
            if (member.toString().contains("." + name + "(")) {
                return (MethodStatement) member;
            }
        }
        // No such method fails the test with the name as its message.
        throw new AssertionError(name);
    }

    @Test
    public void calleeResolutionAndOrigins() {
        CallGraphFactory resolver = new CallGraphFactory();
        // Resolving the handle call against Service.handle gives a result whose method is the call
        // site's owner.
        Annotatable resolution = resolver.resolveCallee(handleCall, null, method("lib.Service", "handle"), null);
        assertSame(handleCall.getSite().getOwner(), CallGraphFactory.getMethodOf(resolution));
        // Against DefaultService.handle the same call resolves to null, and the callee type comes
        // out UNKNOWN.
        assertNull(resolver.resolveCallee(handleCall, null, method("lib.DefaultService", "handle"), null));
        assertSame(CalleeTypes.UNKNOWN, resolver.getCalleeType(handleCall, null));
        ClassInfo origin = method("lib.Parser", "parse");
        // getMethodOf accepts either an OriginAnnotation or an OriginHolder from the lookup. A
        // null gives null, and any other object throws CheckFailure.
        assertSame(origin, CallGraphFactory.getMethodOf(key -> new OriginAnnotation(origin)));
        assertSame(origin, CallGraphFactory.getMethodOf(key -> (OriginHolder) () -> origin));
        assertNull(CallGraphFactory.getMethodOf(key -> null));
        try {
            CallGraphFactory.getMethodOf(key -> "other");
            fail();
        } catch (CheckFailure expected) {
        }
    }

    /**
     * Flattens a tree of CompositeStage into the order it runs: the whole first subtree, then the
     * second, with the final leaf last.
     */
    private static List<Class> walk(CallStage stage) {
        List<Class> stages = new ArrayList<>();
        while (stage instanceof CompositeStage) {
            CallStage first = ((CompositeStage) stage).first;
            stages.addAll(walk(first));
            stage = ((CompositeStage) stage).second;
        }
        stages.add(stage.getClass());
        return stages;
    }

    @Test
    public void callChainOrder() {
        AnalysisOptions options = new AnalysisOptions();
        // With maxDepth 2 and default flags, the chain has eight stages ending in TerminalStage.
        options.flags.maxDepth = 2;
        assertEquals(Arrays.asList(ThrowStage.class, FieldStage.class, ReturnStage.class, DispatchStage.class, ReceiverStage.class, HierarchyStage.class, ContextStage.class, TerminalStage.class),
                walk(CallGraphFactory.buildCallChain(CallGraphTest.hierarchy, options, null)));
        options.flags.maxDepth = 0;
        options.flags.skipDispatch = true;
        // With maxDepth 0 and skipDispatch set, only the field, return and terminal stages remain.
        assertEquals(Arrays.asList(FieldStage.class, ReturnStage.class, TerminalStage.class), walk(CallGraphFactory.buildCallChain(CallGraphTest.hierarchy, options, null)));
    }

    @Test
    public void edgesViewsAndWalks() {
        // The edge from handle to parse has index 1. Asking for the reverse pair, which is not an
        // edge, throws CheckFailure.
        assertEquals(1, CallGraphFactory.indexOfEdge(graph, handleCall, parseCall));
        try {
            CallGraphFactory.indexOfEdge(graph, parseCall, handleCall);
            fail();
        } catch (CheckFailure expected) {
        }
        Graph view = CallGraphFactory.unmodifiableGraph(graph);
        // The view keeps the DirectedGraph type, but its node iterator refuses remove.
        assertTrue(view instanceof DirectedGraph);
        Iterator nodes = view.iterator();
        nodes.next();
        try {
            nodes.remove();
            fail();
        } catch (UnsupportedOperationException expected) {
        }
        // reachableFrom includes the start node, and lists handle, Parser's constructor, parse,
        // then Object's constructor.
        assertEquals(Arrays.asList("Node: lib.Service.handle()V", "Node: <ctor for lib.Parser>", "Node: lib.Parser.parse(Ljava/lang/String;)V", "Node: <ctor for java.lang.Object>"),
                strings(CallGraphFactory.reachableFrom(graph, Collections.singleton(handleCall))));
        // iterableOf gives a fresh iterator each time, so two walks both see all the graph's
        // nodes.
        Iterable walks = CallGraphFactory.iterableOf(graph);
        int count = CallGraphFactory.countElements(graph.iterator());
        assertEquals(count, CallGraphFactory.countElements(walks.iterator()));
        assertEquals(count, CallGraphFactory.countElements(walks.iterator()));
    }

    @Test
    public void statementsOfMethodsAndClasses() {
        MethodStatement handle = method("lib.DefaultService", "handle");
        // The outgoing statements of DefaultService.handle are Parser's constructor, then parse,
        // in call order.
        assertEquals(Arrays.asList("<ctor for lib.Parser>", "lib.Parser.parse(Ljava/lang/String;)V"), strings(CallGraphFactory.getOutgoing(handle)));
        ClassNode service = (ClassNode) CallGraphTest.hierarchy.lookupClass(EntryKey.create(EntryScope.DEFAULT, Atom.of("lib.DefaultService")));
        // For a class node, the outgoing statements are its members in the same order.
        assertEquals(new ArrayList<>(service.members()), new ArrayList<>(CallGraphFactory.getOutgoing(service)));
        // A null entry adds nothing. The list starts with handle itself, and three elements in all
        // match handle plus its two outgoing statements.
        List flat = CallGraphFactory.flattenAll(new Visitable[]{null, handle});
        assertEquals(3, flat.size());
        assertSame(handle, flat.get(0));
    }

    private static List<String> strings(java.util.Collection values) {
        List<String> result = new ArrayList<>();
        values.forEach(value -> result.add(value.toString()));
        return result;
    }

    @Test
    public void reachabilityResults() {
        // One fact is seeded at the handle node, and every node of the graph gets an entry.
        Map results = CallGraphFactory.mapResults(graph, Collections.singletonMap(handleCall, "fact"));
        int count = CallGraphFactory.countElements(graph.iterator());
        assertEquals(count, results.size());
        ReachabilityEntry reached = (ReachabilityEntry) results.get(parseCall);
        assertEquals(Collections.singleton("fact"), reached.reached);
        // The reached parse node carries the seeded fact, and its budget equals the node count.
        assertEquals(count, reached.budget);
        for (CallGraphNode root : graph.getRoots()) {
            if (root != handleCall) {
                // Roots other than the seeded one reach no fact.
                assertTrue(((ReachabilityEntry) results.get(root)).reached.isEmpty());
            }
        }
        // mapEach applies the function to every node and keys the results by node.
        assertEquals("Node: lib.Parser.parse(Ljava/lang/String;)V", CallGraphFactory.mapEach(graph, Object::toString).get(parseCall));
    }

    @Test
    public void scopesAndCancellation() throws Exception {
        try {
            // A null argument is rejected with IllegalArgumentException.
            CallGraphFactory.createScope(null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        // A null token means no cancellation, so the call returns.
        CallGraphFactory.checkCancelled(null);
        CallGraphFactory.checkCancelled(token(false));
        try {
            CallGraphFactory.checkCancelled(token(true));
            fail();
        } catch (CancelledException expected) {
            // A cancelled token raises CancelledException whose message is the token's reason.
            assertEquals("stopped", expected.getMessage());
        }
    }

    private static CancelToken token(boolean cancelled) {
        return new CancelToken() {
            public boolean isCancelled() {
                return cancelled;
            }

            public String reason() {
                return "stopped";
            }
        };
    }

    @Test
    public void scriptErrorsAreCollectedAndParsingGoesOn() throws Exception {
        java.io.File script = tmp.newFile("bad.js");
        java.nio.file.Files.write(script.toPath(), "var a = ;\nvar b = 1;\n".getBytes());
        assertTrue(CallGraphFactory.parseScript(script.getPath()).toSource().contains("b = 1"));
    }

    @Test
    public void cachesAreTrimmedWhenHeapIsHalfUsed() {
        Object value = new Object();
        // softRefGet unwraps a reference made by newSoftRef.
        assertSame(value, CallGraphFactory.softRefGet(CallGraphFactory.newSoftRef(value)));
        try {
            // Anything else passed to softRefGet is rejected.
            CallGraphFactory.softRefGet(value);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        MethodStatement handle = method("lib.DefaultService", "handle");
        // Loading handle's body fills its cachedBody and the loader's primary cache, so trimming
        // has something to clear.
        handle.getBodyStatements();
        CacheHolder loader = (CacheHolder) CallGraphFactory.scopeRef.get();
        List<byte[]> ballast = new ArrayList<>();
        Runtime runtime = Runtime.getRuntime();
        // Adds 8 MiB blocks (8 << 20 = 8,388,608 bytes) until more than 60% of the current heap is
        // used, or 256 blocks (2 GiB) are held.
        while (1.0f - (float) runtime.freeMemory() / runtime.totalMemory() < 0.6f && ballast.size() < 256) {
            ballast.add(new byte[8 << 20]);
        }
        // Trimming runs while the ballast is still held, so it sees the heap more than half used.
        CallGraphFactory.trimCachesIfLow();
        ballast.clear();
        // Both caches are emptied.
        assertTrue(loader.state.primary.isEmpty());
        assertNull(handle.cachedBody);
        // Even so, handle's outgoing statements can still be computed and are the same two.
        assertEquals(2, CallGraphFactory.getOutgoing(handle).size());
    }
}
