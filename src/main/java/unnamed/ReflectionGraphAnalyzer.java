/*
 * Finds classes reached through reflection in jdeps dot graphs and links them to their subclasses,
 * repeating rounds while new subclasses turn up. run scans each unseen graph whose text mentions
 * java.lang.reflect. processGraph picks nodes calling both reflection and non-JDK code, resolves
 * their targets to jars, asks JarClassMatcher for subclasses and extracts them into a compound
 * archive. jdeps is then rerun, the graph store reloaded and the compound graph's edges collected.
 * At the end the subclass relations are stored by class name and added as edges to the per-jar
 * graphs, which are written and the compound dot file removed. The graph store, node cache and
 * subclassMap are shared state, and the cache must be cleared whenever the store is reloaded.
 */
package unnamed;

import guru.nidi.graphviz.model.Link;
import guru.nidi.graphviz.model.MutableGraph;
import guru.nidi.graphviz.model.MutableNode;
import guru.nidi.graphviz.model.MutableNodePoint;

import java.io.File;
import java.io.IOException;
import java.lang.module.ModuleFinder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;

import lorlerix.analysis.utils.LoggerQueueSingleton;

/**
 * reflectionNodes is recreated on each run, while subclassMap and classDependencies keep growing
 * across runs of the same instance.
 */
public class ReflectionGraphAnalyzer {
    private final String jarName;
    private String workDir;
    private DotGraphStore graphStore;
    private String classpath;
    private String defaultJarPath;
    private final LoggerQueueSingleton logger = LoggerQueueSingleton.getInstance();
    private DependencyRunner jdepsRunner;
    /**
     * Maps each ClassLocation handed to JarClassMatcher to the subclass locations it reported,
     * accumulated over every round of run.
     */
    private Map subclassMap = new HashMap<>();
    /**
     * Set by any step that logs a failure; run returns it, so true reports that something failed
     * while the analysis went on.
     */
    private boolean failed = false;
    private ClassHierarchy classHierarchy;
    /**
     * Graph label to (node label to node) cache used by findNode; it is cleared on reload because
     * cached nodes belong to the old graph objects.
     */
    private Map nodeCache = new HashMap<>();
    /**
     * Labels of nodes that call both java.lang.reflect and a non-JDK method, filled by
     * processGraph.
     */
    public Set reflectionNodes;
    /**
     * Class name to the names of its subclasses, built from subclassMap at the end of run.
     */
    public Map classDependencies = new HashMap<>();

    /**
     * Stores the collaborators; the JdepsRunner is built here from the jdeps file and shares this
     * logger.
     */
    public ReflectionGraphAnalyzer(String workDir, String classpath, String jarName, String defaultJarPath, File jdeps, ClassHierarchy classHierarchy, DotGraphStore dotGraphStore) {
        this.workDir = workDir;
        this.graphStore = dotGraphStore;
        this.classpath = classpath;
        this.defaultJarPath = defaultJarPath;
        this.jdepsRunner = new JdepsRunner(jdeps, this.logger);
        this.jarName = jarName;
        this.classHierarchy = classHierarchy;
    }

    public final boolean run() throws IOException {


        // Class name to ClassLocation for every reflective target resolved so far; never reset, so
        // each class's jar is resolved once per run.
        Map knownClassLocations = new HashMap<>();
        // Class name to location of every subclass found; its growth tells processGraph whether a
        // round discovered anything.
        Map classesByGraph = new HashMap<>();
        // Subclasses found in the current round only, keyed by class name; collectLinks uses it to
        // pick compound-graph nodes, then it is replaced.
        Map subclassSetMap = new HashMap<>();
        // Source class location to target locations, accumulated across rounds from the compound
        // graph.
        Map compoundLinks = new HashMap<>();
        this.reflectionNodes = new HashSet<>();
        boolean updated = true;
        // Paths already processed; it survives the store reloads, so later rounds scan only graphs
        // with new paths, such as the compound one.
        Set referenceJarPaths = new HashSet<>();
        // Another round follows only while some processGraph call reported newly found subclasses.
        while (updated) {
            updated = false;

            for (String currentPath : (Set<String>) this.graphStore.graphsByPath.keySet()) {
                if (!referenceJarPaths.contains(currentPath)) {
                    referenceJarPaths.add(currentPath);
                    boolean skipUniversal = currentPath.endsWith("rt.jar.dot");
                    if (!skipUniversal && !currentPath.endsWith("summary.dot") && !currentPath.endsWith("jmod.dot")) {
                        // A plain text search of the dot file skips graphs that never mention
                        // java.lang.reflect before any parsing.
                        if (FileUtils.readFileToString(
                                new File(currentPath),
                                StandardCharsets.UTF_8.name()).contains("java.lang.reflect")) {
                            // The |= keeps updated true once any graph in the round reports new
                            // classes.
                            updated |= processGraph(knownClassLocations, classesByGraph, subclassSetMap, currentPath);
                        }
                    }
                }
            }

            if (updated) {

                try {
                    // Reruns jdeps on the compound_reflection_jar path in workDir, the archive
                    // name extractSubclasses passes to CallGraphFactory.
                    this.jdepsRunner.run(this.workDir + File.separator + File.separator + "compound_reflection_jar", this.jarName);
                    // The store is emptied and rescanned from the jdeps output; the node cache is
                    // cleared with it since its nodes belong to the discarded graphs.
                    this.graphStore.graphsByPath.clear();
                    this.nodeCache.clear();
                    DotGraphScanner.scanDirectory(this.jdepsRunner.getOutput().toString(), this.graphStore);
                } catch (Exception exception) {

                    // The failure is logged and marks the run failed, but the loop continues with
                    // whatever the store now holds.
                    this.logger.safeLogInfo(": running jdeps and updating dots failed: " + exception.getMessage(), ReflectionGraphAnalyzer.class);
                    this.failed = true;
                }

                // Argument order matters: subclassSetMap is read as the known classes and
                // compoundLinks receives the edges.
                this.collectLinks(subclassSetMap, compoundLinks);
                // A fresh map, so the next round's collectLinks only looks at nodes of classes
                // found in that round.
                subclassSetMap = new HashMap<>();
            }

        }

        // Copies relations by class name; for example A with subclasses B and C yields "A" ->
        // {"B", "C"}, merged into any earlier entry.
        this.subclassMap.forEach((BiConsumer<ClassLocation, Set<ClassLocation>>) (clazz, targetClasses) -> {
            this.classDependencies.putIfAbsent(clazz.getClassName(), new HashSet<>());
            ((Set) this.classDependencies.get(clazz.getClassName())).addAll(targetClasses.stream().map(ClassLocation::getClassName).collect(Collectors.toList()));
        });
        // The field is then merged into compoundLinks, the map that collectLinks filled; a class
        // that is a key of both keeps the targets of each.
        this.subclassMap.forEach((BiConsumer<ClassLocation, Set<ClassLocation>>) (clazz, targetClasses) -> {
            compoundLinks.putIfAbsent(clazz, new HashSet<>());
            ((Set) compoundLinks.get(clazz)).addAll(targetClasses);
        });
        // Edges are added before writeGraphs so that they are saved.
        this.addLinksToGraphs(compoundLinks);

        this.graphStore.writeGraphs();
        // The compound graph's dot file is deleted after writing, so it does not stay among the
        // written graphs.
        File compoundReflectionGraph = new File(this.graphStore.dotSource + File.separator + File.separator + "compound_reflection_jar" + ".dot");
        compoundReflectionGraph.delete();
        return failed;
    }

    /**
     * Finds reflective call sites in one graph, resolves the jars of their application targets and
     * extracts subclasses of those targets; returns true only if classesByGraph gained a class.
     */
    private boolean processGraph(Map knownClassLocations, Map classesByGraph, Map subclassSetMap, String currentPath) {
        MutableGraph referenceJarGraph = null;
        try {
            // A load exception is swallowed; the null check below then marks the run failed and
            // reports nothing new.
            referenceJarGraph = this.graphStore.loadGraph(currentPath);
        } catch (Exception ignored) {
        }

        if (referenceJarGraph == null) {
            logger.safeLogInfo("failed to load graph for " + currentPath, ReflectionGraphAnalyzer.class);
            this.failed = true;
            return false;
        }

        // Per source node, one set records a call to an application method and another a call to
        // reflection; reflectionNodesRefs gets nodes in both, checked at either link, so link
        // order does not matter.
        Set<MutableNodePoint> reflectionNodeSources = new HashSet<>();
        Set<MutableNodePoint> reflectionNodeTargets = new HashSet<>();
        Set<MutableNodePoint> reflectionNodesRefs = new HashSet<>();
        // Application targets per source, kept for every source and later filtered to the
        // reflective ones.
        Map<MutableNodePoint, Set<MutableNodePoint>> reflectionNodesTargets = new HashMap<>();
        // The system module finder separates JDK module names from jar names in labels.
        ModuleFinder jdkModules = ModuleFinder.ofSystem();

        // a node counts when it calls both a method outside the JDK (rt.jar or a JDK module) and
        // java.lang.reflect
        referenceJarGraph.nodes()
                .stream()
                .map(MutableNode::links)
                .flatMap(Collection::stream)
                .forEach(link -> {
                    MutableNodePoint source = (MutableNodePoint) link.from();
                    MutableNodePoint target = (MutableNodePoint) link.to();
                    String label = target.node().label().toString();

                    // A label with "(" is a method node. Edges to rt.jar methods, and to those of a
                    // JDK module such as "(java.base)", are ignored so only application targets count.
                    if (label.contains("(") && !label.contains("rt.jar") && !jdkModules.find(DotGraphStore.extractArguments(label)).isPresent()) {
                        reflectionNodeSources.add(source);
                        reflectionNodesTargets.putIfAbsent(source, new HashSet<>());
                        reflectionNodesTargets.get(source).add(target);
                        if (reflectionNodeTargets.contains(source)) {
                            reflectionNodesRefs.add(source);
                        }
                    }

                    // Only the source is recorded for reflection links; reflection targets
                    // themselves are never followed.
                    if (label.contains("java.lang.reflect")) {
                        reflectionNodeTargets.add(source);
                        if (reflectionNodeSources.contains(source)) {
                            reflectionNodesRefs.add(source);
                        }
                    }

                });


        // Labels are stored, so a node seen in several graphs or rounds is kept once.
        this.reflectionNodes.addAll(reflectionNodesRefs.stream().
                map(mutableNodePoint -> mutableNodePoint
                        .node()
                        .label()
                        .toString()).collect(Collectors.toList()));


        boolean foundNewClasses = false;
        // Targets of reflective nodes only; a node that calls reflection and two application
        // methods contributes both method targets.
        Set<MutableNodePoint> reflectionTargets = reflectionNodesTargets
                .entrySet()
                .stream()
                .filter(entry -> reflectionNodesRefs.contains(entry.getKey()))
                .map(Map.Entry::getValue)
                .flatMap(Set::stream)
                .collect(Collectors.toSet());
        Collection jars = new HashSet<>();
        reflectionTargets.forEach(n -> {
                    String label = n.node().label().toString();
                    String strippedLabel = DotGraphStore.stripSpecialChars(label);
                    // Special characters and the argument part are removed, leaving the text used
                    // as the class key.
                    String strippedText = DotGraphStore.stripArguments(strippedLabel).trim();
                    // Each class is resolved once; later graphs that reach it add no jar.
                    if (!knownClassLocations.containsKey(strippedText)) {
                        String jarName;
                        // A class already found as a subclass keeps that location's file;
                        // otherwise the jar comes from the label's argument part.
                        if (classesByGraph.containsKey(strippedText)) {
                            ClassLocation location = (ClassLocation)classesByGraph.get(strippedText);
                            jarName = location.fileName;
                            knownClassLocations.put(strippedText, location);
                        } else {
                            jarName = DotGraphStore.extractArguments(strippedLabel);
                            knownClassLocations.put(strippedText, new ClassLocation(jarName, strippedText));
                        }

                        jars.add(jarName);
                    }

        });
        // Each jar is queued once per graph because jars is a set.
        Iterator<String> jarsIt = jars.iterator();
        while (jarsIt.hasNext()) {
            String jar = jarsIt.next();
            int existingSize = classesByGraph.size();
            // findSubclasses receives knownClassLocations, so it sees every class resolved so far
            // for this jar, not just those from this graph.
            Collection<ClassLocation> classesInJar = this.findSubclasses(jar, knownClassLocations);
            // Found subclasses are extracted into the compound archive before the next jdeps run.
            this.extractSubclasses(classesInJar);
            // Only classes new to classesByGraph enter this round's subclassSetMap, so a subclass
            // found earlier gets no second compound-graph pass.
            classesInJar.stream().filter(cl -> !classesByGraph.containsKey(cl.getClassName())).forEach(cl -> {
                subclassSetMap.put(cl.getClassName(), cl);
                classesByGraph.put(cl.getClassName(), cl);
            });
            // Growth is measured per jar; for example 10 entries before and 12 after marks the
            // graph as productive.
            boolean sizeChanged = classesByGraph.size() != existingSize;
            if (sizeChanged) {
                foundNewClasses = true;
            }
        }
        return foundNewClasses;
    }

    /**
     * Turns the compound graph's edges from this round's new classes into ClassLocation edges;
     * does nothing if no compound graph is loaded.
     */
    private void collectLinks(Map knownClasses, Map subclassSetMap) {
        Optional<MutableGraph> compoundGraphOpt = this.getCompoundGraph();
        if (!compoundGraphOpt.isPresent()) {
            return;
        }
        MutableGraph referencedJarGraph = compoundGraphOpt.get();
        for (MutableNode sourceNode : referencedJarGraph.nodes()) {
            // A node is used only when its label, without the argument part, is one of the known
            // class names.
            String nodeText = DotGraphStore.stripArguments(sourceNode.label().toString()).trim();
            ClassLocation sourceClass = (ClassLocation) knownClasses.get(nodeText);
            if (sourceClass == null || !sourceClass.getClassName().equals(nodeText)) continue;
            for (Link link : sourceNode.links()) {
                MutableNodePoint targetPoint = (MutableNodePoint) link.to();
                String targetLabel = targetPoint.node().label().toString();
                String strippedLabel = DotGraphStore.stripArguments(targetLabel).trim();
                // The target's file comes from the label's argument part and its name from the
                // rest; targets need not be known classes.
                ClassLocation targetClass = new ClassLocation(DotGraphStore.extractArguments(targetLabel), strippedLabel);

                subclassSetMap.putIfAbsent(sourceClass, new HashSet());
                ((Set) subclassSetMap.get(sourceClass)).add(targetClass);
            }
        }
    }

    /**
     * Adds each source-to-target edge to the graph of the source's own jar, copying nodes from the
     * compound graph when a jar graph lacks them.
     */
    private void addLinksToGraphs(Map subclassSetMap) {
        Optional<MutableGraph> compoundGraphOpt = this.getCompoundGraph();
        if (!compoundGraphOpt.isPresent()) {
            return;
        }
        MutableGraph compoundGraph = compoundGraphOpt.get();
        for (Map.Entry<ClassLocation, Set<ClassLocation>> entry : (Set<Map.Entry<ClassLocation, Set<ClassLocation>>>) subclassSetMap.entrySet()) {
            ClassLocation classLocation = entry.getKey();
            Set<ClassLocation> subclasses = entry.getValue();
            MutableGraph graph = this.loadGraph(classLocation.fileName);
            // A class whose jar has no loaded graph is skipped, as a target is below.
            if (graph == null) continue;
            MutableNode sourceNode = null;
            Optional<MutableNode> node = findNode(graph, classLocation.getClassName());
            if (node.isPresent()) {
                sourceNode = node.get();
            } else {

                // A node missing from the jar graph is taken from the compound graph, relabelled
                // with the bare class name and added to that jar graph.
                sourceNode = findNode(compoundGraph, classLocation.getClassName()).get();

                sourceNode.setLabel(classLocation.getClassName());
                graph.add(sourceNode);
            }

            for (ClassLocation subclass : subclasses) {
                MutableNode targetNode;
                MutableGraph subclassGraph = this.loadGraph(subclass.fileName);
                // Targets whose jar has no loaded graph get no edge.
                if (subclassGraph == null) continue;
                node = findNode(subclassGraph, subclass.getClassName());
                if (node.isPresent()) {
                    targetNode = node.get();
                } else {

                    // The target goes into its own jar's graph, which may differ from the
                    // source's.
                    node = findNode(compoundGraph, subclass.getClassName());
                    targetNode = node.get();
                    targetNode.setLabel(subclass.getClassName());
                    subclassGraph.add(targetNode);
                }

                // The link is attached to the source node, so it can point at a node placed in
                // another jar's graph.
                sourceNode.addLink(targetNode);
            }
        }
    }

    /**
     * Looks a node up by exact label, first in a cache keyed by the graph's label, then by search;
     * a null graph or a miss gives an empty Optional.
     */
    private Optional<MutableNode> findNode(MutableGraph referenceJarGraph, String name) {
        MutableNode result = null;
        if (referenceJarGraph != null) {
            String graphName = referenceJarGraph.label().toString();
            // Graphs that share a label also share one cache entry.
            this.nodeCache.putIfAbsent(graphName, new HashMap());
            Map nodesCache = (Map) this.nodeCache.get(graphName);

            if (nodesCache.containsKey(name)) {
                result = (MutableNode) nodesCache.get(name);
            } else {
                // Misses are not cached, so repeated lookups of an absent name search again.
                result = ReflectionGraphAnalyzer.searchNode(nodesCache, name, referenceJarGraph);
            }
        }
        return Optional.ofNullable(result);
    }

    // breadth-first search from the root nodes; a found node is cached
    private static MutableNode searchNode(Map nodesCache, String name, MutableGraph referenceJarGraph) {
        Set visited = new HashSet<>();
        // Only nodes reachable from root nodes through node-point links are searched; other nodes
        // are never found.
        Queue queue = new LinkedList(referenceJarGraph.rootNodes());
        MutableNode current = null;
        while (!queue.isEmpty()) {
            current = (MutableNode) queue.poll();
            String currentLabel = current.label().toString();
            // visited is keyed by label, so distinct nodes with the same label are expanded once.
            if (visited.contains(currentLabel)) continue;

            if (currentLabel.equals(name)) {
                nodesCache.put(name, current);
                return current;
            }
            visited.add(currentLabel);

            for (Link link : current.links()) {
                Object targetNode = link.to();
                if (!(targetNode instanceof MutableNodePoint)) continue;
                MutableNodePoint targetMutableNodePoint = (MutableNodePoint) targetNode;
                queue.add(targetMutableNodePoint.node());
            }
        }
        return null;
    }

    /**
     * Returns the first stored graph whose path contains compound_reflection_jar; HashMap
     * iteration order decides if several match.
     */
    private Optional getCompoundGraph() {
        for (Map.Entry<String, MutableGraph> entry : (Set<Map.Entry<String, MutableGraph>>) this.graphStore.graphsByPath.entrySet()) {
            if (!entry.getKey().contains("compound_reflection_jar")) continue;
            return Optional.of(entry.getValue());
        }
        return Optional.empty();
    }

    /**
     * An existing .dot path is used as the key as is; another existing file maps to dotSource plus
     * its file name plus .dot, for example /libs/a.jar to dotSource + "a.jar.dot", with doubled
     * separators collapsed.
     */
    private MutableGraph loadGraph(String fileName) {
        if (new File(fileName).exists()) {
            return (MutableGraph) (fileName.endsWith(".dot") ? this.graphStore.graphsByPath.get(fileName) : this.graphStore.graphsByPath.get((this.graphStore.dotSource + new File(fileName).getName() + ".dot").replace("\\\\", "\\").replace("//", "/")));
        }
        // A name that is not an existing file is looked up under dotSource, and new File
        // normalizes the doubled separator.
        return (MutableGraph) this.graphStore.graphsByPath.get(new File(this.graphStore.dotSource + File.separator + File.separator + fileName + ".dot").toString());
    }

    /**
     * Groups class names by jar and, for each jar, writes a call-graph archive named
     * compound_reflection_jar into workDir restricted to those names; an AnalysisException for one
     * jar is logged and the remaining jars still run.
     */
    private void extractSubclasses(Collection classesInJar) {
        Path workingDirectory;
        if (classesInJar.isEmpty()) {
            return;
        }
        Map subclassesByJar = new HashMap();
        classesInJar.forEach((Consumer<ClassLocation>) cl -> {
            subclassesByJar.putIfAbsent(cl.fileName, new HashSet());
            ((Set) subclassesByJar.get(cl.fileName)).add(cl.getClassName());
        });
        Iterator subclassesIt = subclassesByJar.entrySet().iterator();
        while (subclassesIt.hasNext()) {
            Map.Entry entry = (Map.Entry) subclassesIt.next();
            String jar = (String) entry.getKey();
            Collection classNames = (Set) entry.getValue();

            try {
                File jarFile = new File(jar);
                workingDirectory = Paths.get(this.workDir);
                ClassNameFilter analyzerConfig = new ClassNameFilter();
                classNames.forEach((Consumer<String>) analyzerConfig.classNames::add);
                CallGraphFactory.newArchive(jarFile, workingDirectory, analyzerConfig, true, "compound_reflection_jar").merge(Collections.emptyMap());
            } catch (AnalysisException exception) {

                this.logger.safeLogInfo(": failed to extract subclasses " + classNames.toString() + " of jar " + jar + " ", ReflectionGraphAnalyzer.class);
                this.failed = true;
            }

        }
    }

    /**
     * Returns the subclasses JarClassMatcher reports for this jar's known classes and records them
     * in subclassMap; an unknown jar gives an empty set.
     */
    private Collection findSubclasses(String jar, Map classesByGraph) {
        HashSet subclasses = new HashSet();
        // Only classes whose recorded file equals jar are looked up; none means no classpath
        // lookup at all.
        List<ClassLocation> classesInJar = (List) ((Collection<ClassLocation>) classesByGraph.values()).stream().filter(cl -> cl.fileName.equals(jar)).collect(Collectors.toList());
        if (classesInJar.isEmpty()) {
            return subclasses;
        }
        try {
            Stream<String> classpathStrings = Arrays.stream(this.classpath.split(File.pathSeparator));
            // This is a suffix match: /libs/foo.jar and /libs/my-foo.jar both match "foo.jar", and
            // the first one wins.
            Optional classPath = classpathStrings.filter(path -> path.endsWith(jar)).findFirst();
            if (!classPath.isPresent()) {
                // The compound jar name falls back to defaultJarPath; any other missing jar is
                // logged without marking the run failed.
                if (jar.equals("eua-compound-jar")) {
                    classPath = Optional.of(this.defaultJarPath);
                } else {

                    this.logger.safeLogInfo(": jar not found in classpath: " + jar, ReflectionGraphAnalyzer.class);
                    return subclasses;
                }
            }


            JarClassMatcher jarClassMatcher = new JarClassMatcher(this.classHierarchy);
            Map<ClassLocation, Set<ClassLocation>> locationsBySubclass = jarClassMatcher.findMatchingClasses((String) classPath.get(), classesInJar);
            // Subclasses are both returned and merged into subclassMap, which run later turns into
            // classDependencies and graph edges.
            locationsBySubclass.values().forEach(subclasses::addAll);
            locationsBySubclass.forEach((location, foundSubclasses) -> {
                this.subclassMap.putIfAbsent(location, new HashSet());
                ((Set) this.subclassMap.get(location)).addAll((Collection) foundSubclasses);
            });
        } catch (IOException exception) {

            this.logger.safeLogInfo(": failed to get class subclasses of jar : " + jar, ReflectionGraphAnalyzer.class);
            this.failed = true;
        }

        return subclasses;
    }

}
