package app.overview;

public interface HealthProbe {
    public String getId();

    /**
     * Builds a finder from the settings given; getId names the probe.
     */
    public HealthFinder probe(JsonFields settings);
}
