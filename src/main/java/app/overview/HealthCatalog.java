package app.overview;

import com.altatix.codemap.health.Ecosystem;

import java.util.List;

public interface HealthCatalog {
    public Ecosystem getEcosystem();

    public List<HealthProbe> getProbes();

    /**
     * The path derives from the ecosystem id, so id "jvm" gives "health/catalog/jvm.yaml".
     */
    default public String getCatalog() {
        return "health/catalog/" + getEcosystem().getId() + ".yaml";
    }
}
