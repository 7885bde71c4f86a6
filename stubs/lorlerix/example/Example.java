package lorlerix.example;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.google.common.hash.Hashing;
import com.google.common.io.Files;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import org.apache.commons.io.FilenameUtils;
import org.lorlerix.agent.api.model.DependencyInfo;

import unnamed.JavaVulnerabilityAnalyzer;

/**
 * Example caller of the analysis, in the place of the agent that uses it: analyses an application
 * against dependency jars, with the stand-in vulnerability service reading a data file.
 * Arguments: the application (class folder, jar, war or ear), the data file, the dependency jars.
 * The artifact id of a jar is its file name up to the version, e.g. lib-a of lib-a-1.0.jar.
 */
public class Example {

    public static void main(String[] args) throws IOException {
        List<DependencyInfo> deps = new ArrayList<>();
        for (int i = 2; i < args.length; i++) {
            File jar = new File(args[i]);
            // a missing jar is passed on, for the analysis to report it
            String sha1 = jar.isFile() ? Files.asByteSource(jar).hash(Hashing.sha1()).toString() : jar.getPath();
            String artifactId = FilenameUtils.getBaseName(jar.getName()).replaceAll("-[0-9].*$", "");
            deps.add(new DependencyInfo(sha1, artifactId, jar.getPath()));
        }
        Collection issues = new JavaVulnerabilityAnalyzer().runAnalysis(new LocalVulnerabilityService(new File(args[1])), args[0], deps, false);
        System.out.println("Issues: " + issues);
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        for (DependencyInfo di : deps) {
            System.out.println(di.getArtifactId() + " (" + di.getSystemPath() + "): " + gson.toJson(di.getVulnerabilityAnalysisResult()));
        }
    }
}
