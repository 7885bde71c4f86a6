/*
 * Runs a vulnerability usage analysis over a project's dependencies and writes the outcome back
 * onto them. A run goes runAnalysis → runEffectiveUsageAnalysis → runServerAnalysis → the
 * subclass's analyze. On the way the dependency trees are deep-copied and flattened, and
 * dependencies without usable files are dropped. Two senders then supply the vulnerable elements
 * and a class-name filter, and the resulting global result is linked back by sha1. The shared
 * fields statusMap and serverElements are reset at the start of each run and filled during
 * runServerAnalysis, and linkResults reads both. The protected helpers (recordStatus,
 * recordFailure, checkCallGraphTimeout, orderVulnerableCallers, filterElements) are meant for
 * subclass code running inside analyze.
 */
package unnamed;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.via.api.CodeInvocation;
import org.lorlerix.agent.via.api.VulnerabilityAnalysisResult;

import lorlerix.analysis.server.FrameworkClassToBeAnalyzedChecker;
import lorlerix.analysis.server.ServerSender;
import lorlerix.analysis.utils.LoggerQueueSingleton;
import lorlerix.analysis.utils.Utils;
import lorlerix.analysis.vulnerabilities.VulnerabilitiesAnalysis;
import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerableElement;
import lorlerix.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;
import lorlerix.via.api.vulnerability.mapping.VulnerableElement;
import lorlerix.via.api.vulnerability.update.ApiTranslator;
import lorlerix.via.api.vulnerability.update.GlobalVulnerabilityAnalysisResult;

public abstract class EffectiveUsageAnalysis implements VulnerabilitiesAnalysis {
    private static final String lineSeparator = System.getProperty("line.separator");
    /**
     * The logger is keyed to the VulnerabilitiesAnalysis interface, so the banner and summary
     * lines appear under that name rather than this class or a subclass.
     */
    private static final Logger log = LoggerFactory.getLogger(VulnerabilitiesAnalysis.class);
    protected final String outputDir;
    public final LoggerQueueSingleton logQueue = LoggerQueueSingleton.getInstance();
    /**
     * Resolved once at construction from the logging singleton; outputDir, outputPrefix,
     * outputPath and scopeFilePath are all derived from it.
     */
    private final String lorlerixPath = logQueue.getLorlerixPath().toString();
    private final String outputPrefix;
    /**
     * Starts equal to outputPrefix and is created, if missing, at the start of every run.
     */
    String outputPath;
    /**
     * Compared with elapsed milliseconds in checkCallGraphTimeout; left at 0, any build that takes
     * one millisecond or more counts as timed out.
     */
    int timeoutMillis;
    /**
     * Maps sha1 → vulnerability → status; recreated per run, and any pair with no entry is
     * reported as SUCCESS by linkResults.
     */
    Map<String, Map<String, VulnerabilityAnalysisResult.Status>> statusMap;
    protected Collection dependencies;
    protected boolean debug = false;
    protected AnalysisLevel analysisDepth;
    protected ProgressBar progressTracker;
    /**
     * Set only by the five-argument runAnalysis and kept afterwards, so later four-argument runs
     * on the same instance still read this file.
     */
    private File overrideFile;
    private String scopeFilePath;
    /**
     * Set to null before each server call and filled by sender.send; a null after
     * runServerAnalysis aborts the run.
     */
    private AnalysisVulnerabilityElements serverElements;
    /**
     * Created when a run starts; filterElements dereferences it, so filterElements may only be
     * called once a run is under way.
     */
    private Utils utils;
    private GlobalVulnerabilityAnalysisResult globalResult;

    protected EffectiveUsageAnalysis() {
        // Example: with a lorlerix path of /tmp/w, outputDir is /tmp/w/out and outputPrefix
        // /tmp/w/out plus a trailing separator.
        outputDir = lorlerixPath + File.separator + "out";
        outputPrefix = outputDir + File.separator;
        outputPath = outputPrefix;
        scopeFilePath = outputPath + "/scopeFile";
        utils = null;
        globalResult = new GlobalVulnerabilityAnalysisResult();
        // Progress reporting uses the abstract getAnalysisDepth, not this field, so the default
        // only matters where subclass code reads analysisDepth.
        analysisDepth = AnalysisLevel.DeepAnalysis;
        progressTracker = new ProgressBar();
    }

    /**
     * Create this directory or deletes\prepares if exists
     *
     * @return current File
     * @throws IOException
     */
    public static File prepareDirectory(String dir) throws IOException {
        File fl = new File(dir);
        // The mkdirs result is ignored; a path that can't be created surfaces later when files are
        // written into it.
        if (!fl.exists()) {
            fl.mkdirs();
        } else {
            // Removes the contents but keeps the directory itself; Commons IO throws if the path
            // exists but is not a directory.
            FileUtils.cleanDirectory(fl);
        }
        return fl;
    }

    /**
     * record a failure status for the element's vulnerability
     * @param el
     */
    protected final void recordFailure(AnalysisLibVulnerableElement el){
        // Overwrites any earlier status for the same sha1 and vulnerability pair, including
        // NO_ELEMENTS_IN_DATABASE set by markMissingElements.
        final String sha1 = el.getSha1();
        final String vln = el.getVulnerability();
        if (!statusMap.containsKey(sha1)) {
            statusMap.put(sha1, new HashMap<>());
        }
        statusMap.get(sha1).put(vln, VulnerabilityAnalysisResult.Status.FAILURE);
    }

    protected final void appendElementResults(GlobalVulnerabilityAnalysisResult globalResult, AnalysisLibVulnerableElement el, String sc) {
        Map resMap = new HashMap<>();
        String sha1 = el.getSha1();
        // Seeding the sha1 with an empty set makes the sha1 show up in the appended result even
        // when analyzeElement adds nothing for any element.
        resMap.put(sha1, new HashSet<>());
        ((Set<VulnerableElement>) el.getElements()).forEach(elm -> analyzeElement(el, sc, resMap, sha1, elm));
        // Appends to the result passed in, which may differ from the globalResult field.
        globalResult.append(resMap);
    }

    protected abstract void analyzeElement(AnalysisLibVulnerableElement el, String sc, Map resMap, String sha1, VulnerableElement elm);

    protected final void failCallGraph(Map edges, AnalysisLibVulnerableElement el, Long st) throws AnalysisException {
        // Only throws when the timeout has been exceeded; otherwise it returns quietly and the
        // caller carries on.
        checkCallGraphTimeout(st, new String[]{" can not build call graph for:" + edges.toString(), "CVE:" + el.getVulnerability()});
    }

    /**
     * Logs the given messages and aborts when the call graph build started at st has exceeded the timeout.
     *
     * @throws AnalysisException
     */
    protected final void checkCallGraphTimeout(Long st, String[] msg) throws AnalysisException {

        // Example: st=1000 and now=6500 give dt=5500; with timeoutMillis=5000 the messages are
        // logged joined by line breaks and AnalysisException is thrown, while dt equal to the
        // timeout passes.
        long dt = Instant.now().toEpochMilli()-st;
        if (dt > timeoutMillis) {
            logQueue.error(ErrorCode.EUA110, "", String.join(System.lineSeparator(), msg), JavaVulnerabilityAnalyzer.class);
            throw new AnalysisException("callgraph timeout");
        }
    }

    /**
     * Maps each vulnerable element to the distinct names of the callers containing it, sorted by rank.
     *
     * @param edges
     * @param elementsMap
     * @param cgEntryPoints
     */
    protected final Map<AnalysisLibVulnerableElement, List<String>> orderVulnerableCallers(Map<String, Set<AnalysisLibVulnerableElement>> edges, Map elementsMap, Map cgEntryPoints) {
        // A caller that sits in several edge sets appears once per set here, so the loop below
        // revisits it and appends keys again; the HashSet at the sort step removes those repeats.
        final List<AnalysisLibVulnerableElement> caller = new ArrayList<>(edges.values()).stream().flatMap(Collection::stream).collect(Collectors.toList());
        Map<AnalysisLibVulnerableElement, List<String>> invocationsMap = new HashMap<>();
        for (AnalysisLibVulnerableElement c : caller) {
            // Example: edges {A:{c1}, B:{c1,c2}} visits c1 twice, giving c1 → A and B twice each,
            // and c2 → [B]; the key order follows HashMap iteration.
            for (String vulnerableElement : edges.keySet()) {
                if (edges.get(vulnerableElement).contains(c)) {
                    if (!invocationsMap.containsKey(c)) {
                        invocationsMap.put(c, new LinkedList<>());
                    }
                    invocationsMap.get(c).add(vulnerableElement);
                }
            }
        }
        final RankComparator comparator = new RankComparator(elementsMap, cgEntryPoints);
        Map<AnalysisLibVulnerableElement, List<String>> sortedInvocationsMap = new HashMap<>();
        for (AnalysisLibVulnerableElement invocationElement : invocationsMap.keySet()) {
            List<String> list = invocationsMap.get(invocationElement);
            if (list != null && list.size() > 0) {
                // Deduplicating through a HashSet discards insertion order, so the final order
                // comes only from RankComparator built on elementsMap and cgEntryPoints.
                ArrayList namesList = Lists.newArrayList(Sets.newHashSet(list));
                try {
                    Collections.sort(namesList, comparator);
                } catch (IllegalArgumentException e) {
                    logQueue.safeLogInfo("Could not sort list : " + e.getMessage() + ":" + String.join(",", list), EffectiveUsageAnalysis.class);
                } catch (Exception e) {
                    logQueue.safeLogInfo("Could not sort list - generic exception " + e.getMessage(), EffectiveUsageAnalysis.class);
                }
                sortedInvocationsMap.put(invocationElement, namesList);
            }
        }
        return sortedInvocationsMap;
    }

    /**
     * hashCode and equals delegate to Object, so instances compare by identity.
     */
    @Override
    public int hashCode() {
        return super.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj);
    }


    /**
     * Unlike prepareDirectory, existing contents are left in place.
     */
    protected static File createDirectoryIfMissing(String dir) {
        File fl = new File(dir);
        if (!fl.exists()) {
            fl.mkdirs();
        }
        return fl;
    }

    @Override
    public Collection runAnalysis(ServerSender sender, String target, Collection dependencies, Boolean debug, File fName) throws IOException {
        this.overrideFile = fName;
        // The checker for Environment.TESTING is cast and passed as the server, which later
        // supplies the class-name filter, while sender supplies the vulnerable elements.
        return runEffectiveUsageAnalysis((VulnerableDependencyChecker) FrameworkClassToBeAnalyzedChecker.getServer(Environment.TESTING), sender, target, dependencies, debug);
    }

    @Override
    public Collection runAnalysis(ServerSender sender, String target, Collection dependencies, Boolean debug) throws IOException {
        return runEffectiveUsageAnalysis((VulnerableDependencyChecker) FrameworkClassToBeAnalyzedChecker.getServer(Environment.TESTING), sender, target, dependencies, debug);
    }

    /**
     * This function invokes the Effective Usage Analysis on the target file
     * for the given project dependencies and returns the issues encountered.
     *
     * @param server
     * @param sender
     * @param target
     * @param dependencies
     */

    private Collection runEffectiveUsageAnalysis(ServerSender server, ServerSender sender, String target, Collection dependencies, Boolean debug) throws IOException {
        this.debug = debug;

        log.info( "--------------------" + "Effective Usage Analysis" + "----------------------" + lineSeparator);
        LoggerQueueSingleton.getInstance().setDebug(debug);

        InputStream is = null;
        long stepStarter;
        double elapsed = 0;
        Collection result = null;
        utils = new Utils();
        // outputPath must exist before err.txt and the JSON dumps are written into it.
        EffectiveUsageAnalysis.createDirectoryIfMissing(outputPath);
        // An existing override file replaces the bundled classpath resource as the checker's
        // input.
        if (overrideFile != null && overrideFile.exists()) {
            is =new FileInputStream(overrideFile);
        } else {
            is = getClass().getResourceAsStream("/localfreamwork.txt");
        }


        // A null server fails instanceof, and then nothing is loaded.
        if (server instanceof VulnerableDependencyChecker) {
            BufferedReader b = new BufferedReader(new InputStreamReader(is));
            ((VulnerableDependencyChecker) server).load(b);
        }
        // Closing the underlying stream also ends the reader wrapped around it.
        is.close();
        try {
            this.dependencies = dependencies;
            List<DependencyInfo> clonedDeps = new LinkedList<>();
            Gson g = new Gson();
            // A Gson round trip deep-copies each dependency, so the child pruning and setChildren
            // calls below change only the copies; applySortedTraces later copies results onto the
            // caller's objects by sha1.
            dependencies.forEach(d -> clonedDeps.add(g.fromJson(g.toJson(d), DependencyInfo.class)));
            //create linear arrays for dependencies
            final Set<DependencyInfo> clonedProject = new HashSet<>();
            Set<String> projectSha1 = new HashSet<>();
            // Roots whose sha1 was already reached through another tree are skipped, so each sha1
            // is collected once.
            clonedDeps.forEach(ap -> {
                if (!projectSha1.contains(ap.getSha1())) {
                    collectDependencyTree(ap, clonedProject, projectSha1);
                }
            });
            List<DependencyInfo> projectsAsList = Lists.newArrayList(clonedProject);
            List<DependencyInfo> flattenDeps = new LinkedList<>();
            // collectDependencyTree has cleared every collected node's children, so this step
            // yields the same nodes as projectsAsList, in list form.
            projectsAsList.forEach(d -> collectAllDependencies(d, flattenDeps));
            // A null serverElements selects the file-based filter; the surviving clones become
            // result.
            result = filterDependencies(flattenDeps, null);
            // An empty result is logged as EUA170 but does not stop the run.
            if (result.isEmpty()) {
                logQueue.error(ErrorCode.EUA170, "", "", EffectiveUsageAnalysis.class);
            }
            final Pattern pattern = Pattern.compile("\\s");
            // Any whitespace anywhere in the target path aborts the run with EUA180.
            if (pattern.matcher(target).find()) {
                logQueue.error(ErrorCode.EUA180, "", "", EffectiveUsageAnalysis.class);
                throw new AnalysisException("contains a whitespace character:" + target);
            }
            File tgt = new File(target);
            if (!isValidTarget(tgt)) {
                logQueue.error(ErrorCode.EUA190, "", "", EffectiveUsageAnalysis.class);
                throw new AnalysisException("not valid java target file:" + target);
            }

            // The progress step and timer restart for every run.
            progressTracker.step = 1;
            stepStarter = System.nanoTime();
            // Clearing per-run state keeps statuses and server elements from a previous run out of
            // this one.
            statusMap = new HashMap<>();
            serverElements = null;
            progressTracker.advance(debug, getAnalysisDepth());
            globalResult = runServerAnalysis(server, sender, target, result);
            progressTracker.advance(debug, getAnalysisDepth());
            if (serverElements == null) {
                // ProcessingFailedException is caught below like any other exception and logged as
                // EUA170.
                throw new ProcessingFailedException("serverElements==null");
            }

            logQueue.safeLogInfo(globalResult, ":globalVulnerabilityAnalysisResult ", EffectiveUsageAnalysis.class);

            // The global result is turned into one VulnerabilityAnalysisResult per matched sha1,
            // honouring the subclass's isDebug rather than the debug field.
            Set<VulnerabilityAnalysisResult> asSet = ApiTranslator.translateResults(globalResult, isDebug());
            progressTracker.advance(debug, getAnalysisDepth());
            progressTracker.advance(debug, getAnalysisDepth());
            logQueue.safeLogInfo(asSet, ":run ", EffectiveUsageAnalysis.class);

            // Attaches those results to the filtered clones in result, not yet to the caller's
            // dependencies.
            linkResults(result, asSet, utils);
            progressTracker.advance(debug, getAnalysisDepth());
            logQueue.infoInNewFile(result, "result.json", result.getClass(), EffectiveUsageAnalysis.class);

            long stepFinish = System.nanoTime();
            // Example: 2,500,000,000 ns gives 2.5 seconds.
            elapsed = (stepFinish - stepStarter) / 1000000000.0;

        } catch (Exception e) {
            logQueue.safeLogInfo(e.getMessage(), EffectiveUsageAnalysis.class);
            logQueue.error(ErrorCode.EUA170, "", "", EffectiveUsageAnalysis.class);
        } catch (Throwable e) {
            logQueue.safeLogInfo(e.getMessage(), EffectiveUsageAnalysis.class);
            logQueue.error(ErrorCode.EUA170, "", "", EffectiveUsageAnalysis.class);
        } finally {
            // Results already linked to the clones are copied back even after a failure; result is
            // null only when the failure came before filterDependencies returned.
            if (result != null) {
                applySortedTraces(dependencies, result, utils);
            }
        }
        try {
            // Outside debug mode the log file, the output directory and the log file's parent
            // directory are deleted.
            if (!debug) {
                if (logQueue.getFilename().toFile().exists()) {
                    Files.delete(logQueue.getFilename());
                }
                FileUtils.deleteDirectory(Paths.get(outputDir).toFile());
                FileUtils.deleteDirectory(logQueue.getFilename().getParent().toFile());
            }
        } catch (Exception e) {
            logQueue.error(ErrorCode.EUA150, "", ":" + e.getMessage(), JavaVulnerabilityAnalyzer.class);
        }
        // Fractions of a second are dropped; for example, 3725.9 becomes 3725, printed as 1:02:05.
        long seconds = Duration.ofSeconds((int) elapsed).getSeconds();
        long absSeconds = Math.abs(seconds);
        String hms = String.format("%d:%02d:%02d", absSeconds / 3600L, absSeconds % 3600L / 60L, absSeconds % 60L);
        log.info("Analysis finished (" + (seconds < 0L ? "-" + hms : hms) + ")                                         " + lineSeparator);
        log.info("SUMMARY");
        log.info("----------------------------------------" + lineSeparator);
        if (logQueue.hasErrors()) {
            log.info("Issues encountered during analysis:" + System.lineSeparator() + String.join(System.lineSeparator(), collectIssueMessages()));
            if (debug) {
                log.info("For more details please check the log file :" + logQueue.getFilename());
            }
        } else {
            log.info("[EUA000] Analysis completed successfully");
        }
        log.info("------------------------------------------------------------------" + lineSeparator);
        // Returns the same error-coded messages as the summary; as a Set, duplicate messages
        // collapse and order is not kept.
        return collectIssueMessages();
    }

    /**
     * Copies the analysis results of the filtered dependencies onto the original ones
     * and, in debug mode, sorts the code invocations of each trace by order.
     *
     * @param dependencies
     * @param dependencies1
     * @param utils
     */
    private void applySortedTraces(Collection dependencies, Collection dependencies1, Utils utils) {
        // The filtered clones and the caller's dependencies are grouped by sha1 so that each clone
        // group can be matched to its originals.
        final Map<String, List<DependencyInfo>> a = utils.groupBySha1(dependencies1);
        final Map<String, List<DependencyInfo>> b = utils.groupBySha1(dependencies);
        a.forEach((sha1, ces) -> b.get(sha1).forEach(di -> {
            // The first clone in a group supplies the result, since linkResults gave every clone
            // with that sha1 the same result object.
            final VulnerabilityAnalysisResult vulnerabilityAnalysisResult = ces.iterator().next().getVulnerabilityAnalysisResult();
            di.setVulnerabilityAnalysisResult(vulnerabilityAnalysisResult);
            Map<String, Set<VulnerableElement>> vulnerableElements = new HashMap<>();
            if (vulnerabilityAnalysisResult != null) {
                vulnerableElements = vulnerabilityAnalysisResult.getVulnerableElements();
            }
            // In debug mode the invocations of each trace are ordered by getOrder ascending; for
            // example, orders 3,1,2 become 1,2,3.
            if (isDebug() && vulnerableElements != null) {
                vulnerableElements.forEach((k, v) -> v.stream()
                        .filter(l -> l.getVulnerabilityTraces() != null)
                        .forEach(c -> c.getVulnerabilityTraces().forEach(cd -> {
                            final List<CodeInvocation> sorted = cd.getCodeInvocations().stream().sorted(Comparator.comparingInt(CodeInvocation::getOrder)).collect(Collectors.toList());
                            cd.setCodeInvocations(sorted);
                        })));
            }
        }));
    }

    private Set<String> collectIssueMessages() {
        return logQueue.getMessages().stream().filter(ReportEntry::hasErrorCode).map(m -> {
            // The error code is followed by the detail with no separator between them.
            StringBuilder s = new StringBuilder().append(m.hasErrorCode() ? m.errorCode.toString() : "").append(m.detail);
            return s.toString();
        }).collect(Collectors.toSet());
    }

    private void collectDependencyTree(DependencyInfo info, Collection<DependencyInfo> collected, Set<String> visited) {
        // Nodes are kept in a Set, so equal DependencyInfo objects collapse into one entry.
        collected.add(info);
        visited.add(info.getSha1());
        info.getChildren().forEach(child -> {
            // The visited check keeps shared subtrees from being walked twice and stops recursion
            // on cycles.
            if (!visited.contains(child.getSha1())) {
                collectDependencyTree(child, collected, visited);
            }
        });
        // Clearing children after recursion flattens the tree, so every collected node is stored
        // without children.
        info.getChildren().clear();
    }

    private void collectAllDependencies(DependencyInfo info, Collection<DependencyInfo> collected) {
        collected.add(info);
        // No visited check is made here; this relies on the children having been cleared
        // beforehand.
        info.getChildren().forEach(child -> collectAllDependencies(child, collected));
    }

    /**
     * Without server elements keeps the dependencies with an existing, valid, non-empty file;
     * otherwise drops runtime dependencies that the server elements do not know.
     *
     * @param dependencies
     * @param serverElements
     * @return
     */
    private Collection filterDependencies(Collection dependencies, AnalysisVulnerabilityElements serverElements) {
        Collection filtered;
        if (serverElements == null) {
            filtered = ((Collection<DependencyInfo>) dependencies).stream().filter(di -> {
                final String sp = di.getSystemPath();
                // A blank system path logs EUA010 with the artifactId and drops the dependency
                // without filtering its children.
                if (StringUtils.isBlank(sp)) {
                    logQueue.error(ErrorCode.EUA010, "(artifactId:" + di.getArtifactId() + ")", di.getSha1(), EffectiveUsageAnalysis.class);
                    return false;
                }
                final File f = new File(sp);
                // Children are filtered by the same rule before the parent's own file is checked.
                di.setChildren(filterDependencies(di.getChildren(), serverElements));
                // A missing or empty file is logged with its canonical path; a failure to resolve
                // that path is only printed.
                if (!f.exists() || !hasContent(f)) {
                    try {
                        logQueue.error(ErrorCode.EUA010, "(" + f.toString() + ")", f.getCanonicalPath(), EffectiveUsageAnalysis.class);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // A file must exist, be accepted by isValidTarget and be non-empty; a non-empty
                // file of the wrong kind is dropped without any log entry.
                if (f.exists() && isValidTarget(f) && hasContent(f)) {
                    return true;
                }
                return false;
            }).collect(Collectors.toList());
        } else {
            filtered = ((Collection<DependencyInfo>) dependencies).stream().filter(di -> {
                di.setChildren(filterDependencies(di.getChildren(), serverElements));
                // Only runtime-scope dependencies can be dropped, and only when the server knows
                // nothing of their sha1; for example, unknown runtime is dropped, while unknown
                // compile or null scope is kept.
                final boolean runtime = di.getScope() != null && di.getScope().equals("runtime");
                final boolean known = serverElements.getSha1ToElements().containsKey(di.getSha1());
                boolean shouldExclude = false;
                if (runtime) {
                    shouldExclude = !known;
                }
                if (shouldExclude) {
                    return false;
                }
                return true;
            }).collect(Collectors.toList());
        }
        return filtered;
    }

    protected boolean hasContent(File file)
    {
        boolean res = false;
        try
        {
            // true only for an existing file of positive length; any exception while checking,
            // such as a security refusal, yields false.
            if (file.exists() && file.length() > 0)
            {
                res = true;
            }
        } catch (Exception ignored)
        {}
        return res;
    }

    /**
     * link results with dependencies
     */
    private void linkResults(Collection dependencies, Set<VulnerabilityAnalysisResult> serverResults, Utils u) {
        final Map<String, List<DependencyInfo>> dependenciesBySha1 = u.groupBySha1(dependencies);
        // Each server result goes to every filtered dependency whose sha1 equals its match value,
        // so duplicates share one result object.
        serverResults.forEach(res -> dependenciesBySha1.get(res.getMatchValue()).forEach(di -> di.setVulnerabilityAnalysisResult(res)));
        for (Map.Entry<String, List<DependencyInfo>> entry : u.groupBySha1(dependencies).entrySet()) {
            final String sha1 = entry.getValue().iterator().next().getSha1();
            final List<DependencyInfo> l = entry.getValue();
            // A group the server returned nothing for gets a fresh empty result carrying only its
            // sha1, so that every dependency ends up with a result.
            if (l.iterator().next().getVulnerabilityAnalysisResult() == null) {
                final VulnerabilityAnalysisResult a = new VulnerabilityAnalysisResult();
                a.setMatchValue(sha1);
                l.forEach(d -> d.setVulnerabilityAnalysisResult(a));
            }
            // For sha1s the server knows, every vulnerability gets a status. For example,
            // statusMap {X:{CVE1:FAILURE}} with elements CVE1 and CVE2 under X gives CVE1=FAILURE
            // and CVE2=SUCCESS.
            final Map<String, Collection<AnalysisLibVulnerableElement>> sha1ToElements = serverElements.getSha1ToElements();
            if (sha1ToElements.containsKey(sha1)) {
                final VulnerabilityAnalysisResult m = l.iterator().next().getVulnerabilityAnalysisResult();
                sha1ToElements.get(sha1).forEach(element -> {
                    // Elements stored under this key but carrying a different sha1 are skipped.
                    if (element.getSha1().equals(sha1)) {
                        final String vulnerability = element.getVulnerability();
                        final Map<String, VulnerabilityAnalysisResult.Status> statuses = statusMap.getOrDefault(element.getSha1(), new HashMap<>());
                        final VulnerabilityAnalysisResult.Status status = statuses.getOrDefault(vulnerability, VulnerabilityAnalysisResult.Status.SUCCESS);
                        m.getVulnerableElementsStatus().put(vulnerability, status);
                        // An empty set is added for a vulnerability the analysis found no elements
                        // for, so every reported vulnerability has an entry.
                        if (!m.getVulnerableElements().containsKey(vulnerability)) {
                            m.getVulnerableElements().put(vulnerability, Collections.emptySet());
                        }
                    }
                });
            }
        }

    }

    protected abstract boolean isValidTarget(File e);

    /**
     * @param target
     */
    @SneakyThrows
    private GlobalVulnerabilityAnalysisResult runServerAnalysis(ServerSender server, ServerSender sender, String target, Collection dependencies) {
        boolean debug = this.debug;
        logQueue.safeLogInfo(":startAnalysis", EffectiveUsageAnalysis.class);
        progressTracker.advance(debug, getAnalysisDepth());
        progressTracker.advance(debug, getAnalysisDepth());
        logQueue.infoInNewFile(dependencies, "fsa.json", dependencies.getClass(), EffectiveUsageAnalysis.class);
        progressTracker.advance(debug, getAnalysisDepth());
        ClassNameFilter filterClassesResult;
        try {
            logQueue.safeLogInfo(dependencies, ":App  sendCheckVulnerabilities dependencies:", EffectiveUsageAnalysis.class);
            // Both calls receive the same file-filtered dependencies; the sender returns the
            // vulnerable elements and the server returns the class-name filter.
            serverElements = (AnalysisVulnerabilityElements) sender.send(dependencies, debug);
            filterClassesResult = (ClassNameFilter) server.send(dependencies, debug);
        } catch (Exception e) {
            // A ViaNotEnabledException maps to EUA025 and any other failure to EUA020; both are
            // rethrown so that the run stops.
            logQueue.error(e instanceof ViaNotEnabledException ? ErrorCode.EUA025 : ErrorCode.EUA020, "",
                    ":sendCheckVulnerabilities:" + e.getMessage(),
                    EffectiveUsageAnalysis.class);
            throw new AnalysisException(":sendCheckVulnerabilities:" + e.getMessage());
        }
        // Assertions run only with -ea, so without it a null filter passes through to analyze.
        assert filterClassesResult != null;
        // Applies the runtime-scope rule on top of the earlier file-based filter.
        Collection filteredDependencies = filterDependencies(dependencies, serverElements);
        progressTracker.advance(debug, getAnalysisDepth());
        // Needs serverElements to be non-null, since it iterates the sha1 map directly.
        markMissingElements();
        if (serverElements != null) {
            logQueue.infoInNewFile(serverElements, "app.json", serverElements.getClass(), EffectiveUsageAnalysis.class);
        }
        logQueue.safeLogInfo(":serverElements Received ", EffectiveUsageAnalysis.class);
        File targetFile = Utils.canonicalFile(target);
        // The target is accepted only as an existing directory or as an existing file that
        // isValidTarget approves.
        if ((!targetFile.exists() || !targetFile.isDirectory()) && (!targetFile.exists() || !isValidTarget(targetFile))) {
            logQueue.error(ErrorCode.EUA130, "", "file error " + targetFile.getCanonicalPath(), JavaVulnerabilityAnalyzer.class);
            throw new AnalysisException("file error " + targetFile.getCanonicalPath());
        }

        File reportFile = Paths.get(outputDir, "err.txt").toFile();
        reportFile.getParentFile().mkdirs();

        GlobalVulnerabilityAnalysisResult globalResult;
        PrintStream standardErr = System.err;

        try (FileOutputStream stream = new FileOutputStream(reportFile);
             PrintStream putStream = new PrintStream(stream)) {

            // System.err is JVM-wide, so stderr output from any thread lands in err.txt while
            // analyze runs.
            System.setErr(putStream);
            globalResult = analyze(filteredDependencies, target, serverElements, filterClassesResult);
            logQueue.safeLogInfo(":analysis end ", EffectiveUsageAnalysis.class);
        } finally {
            // err.txt is closed here, so standard error goes back to where it was
            System.setErr(standardErr);
        }

        return globalResult;
    }

    /**
     * Marks the vulnerabilities without elements as having no elements in the database.
     */
    private void markMissingElements() {
        for (String sha : serverElements.getSha1ToElements().keySet()) {
            for (AnalysisLibVulnerableElement l : serverElements.getSha1ToElements().get(sha)) {
                // Only vulnerabilities whose element set is null or empty are marked; the status
                // is filed under the element's own sha1, not the map key.
                if (l.getElements() != null && l.getElements().size() != 0) {
                    continue;
                }
                VulnerabilityAnalysisResult.Status status = VulnerabilityAnalysisResult.Status.NO_ELEMENTS_IN_DATABASE;
                String vulnerability = l.getVulnerability();
                recordStatus(l.getSha1(), status, vulnerability);
            }
        }
    }

    /**
     * @param sha
     * @param status
     * @param vulnerability
     */
    protected final void recordStatus(String sha, VulnerabilityAnalysisResult.Status status, String vulnerability) {
        // Creates the inner map on first use; a later status for the same pair replaces the
        // earlier one.
        if (!statusMap.containsKey(sha)) {
            statusMap.put(sha, new HashMap<>());
        }
        statusMap.get(sha).put(vulnerability, status);
    }

    /**
     * Analyze.
     *
     * @param dependencies
     *            the dependencies
     * @param targetFile
     *            the target file
     * @param serverElements
     * @param classesFilter
     *            the classes filter
     * @return
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     * @throws URISyntaxException
     */
    protected abstract GlobalVulnerabilityAnalysisResult analyze(Collection dependencies, String targetFile, AnalysisVulnerabilityElements serverElements, ClassNameFilter classesFilter) throws IOException, URISyntaxException;

    protected abstract int getAnalysisDepth();

    /**
     * Read by applySortedTraces and translateResults; it is independent of the debug field set
     * from the caller's flag.
     */
    protected abstract boolean isDebug();

    /**
     * Keeps the server elements of known dependencies whose vulnerable elements are
     * among the called elements.
     *
     * @param serverElements
     * @param calledElements
     * @param dependencies
     * @return
     */
    public final AnalysisVulnerabilityElements filterElements(AnalysisVulnerabilityElements serverElements, Collection calledElements, Collection dependencies)
    {
        // Grouping the given dependencies by sha1 limits the result to elements of dependencies
        // that are present.
        final Map<String, List<DependencyInfo>> clonedMap = utils.groupBySha1(dependencies);
        final AnalysisVulnerabilityElements resultE = new AnalysisVulnerabilityElements();
        for (String sha1 : serverElements.getSha1ToElements().keySet()) {
            for (AnalysisLibVulnerableElement el : serverElements.getSha1ToElements().get(sha1)) {
                if (!clonedMap.containsKey(el.getSha1())) {
                    continue;
                }
                // A new element is built so that only matched elements are copied and the server's
                // object stays unchanged.
                AnalysisLibVulnerableElement gel = new AnalysisLibVulnerableElement(el.getSha1(), el.getArtifactId());
                gel.setVulnerability(el.getVulnerability());
                for (VulnerableElement cgEl : (Set<VulnerableElement>) el.getElements()) {
                    // Matches on the full element name, or on the part before the first colon; for
                    // example, element "X:y" is kept when "X" was called.
                    if (calledElements.contains(cgEl.getElement())) {
                        gel.addElement(cgEl);
                    }
                    else if (cgEl.getElement().contains(":") && calledElements.contains(cgEl.getElement().split(":")[0])) {
                        gel.addElement(cgEl);
                    }
                }
                // Vulnerabilities with no matched element are left out, so a sha1 appears only if
                // at least one of its vulnerabilities matched.
                if (gel.getElements().size() > 0) {
                    if (!resultE.getSha1ToElements().containsKey(sha1)) {
                        resultE.getSha1ToElements().put(sha1, new HashSet<>());
                    }
                    resultE.getSha1ToElements().get(sha1).add(gel);
                }
            }
        }
        return resultE;
    }
}
