package es.zenravia.daga.utils.models.ApiPetitions;

/**
 * Body of /reminder/setState for a reminder the server knows by id; same keys as
 * PostPerformancePetition without the reminder time.
 */
public class PostPerformanceOnlinePetition {
    private int idreminder;
    private int state;
    private int colour;

    public PostPerformanceOnlinePetition(int idreminder, int state, int colour) {
        this.idreminder = idreminder;
        this.state = state;
        this.colour = colour;
    }
}
