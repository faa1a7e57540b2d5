package updater;

/**
 * Retrofit service of the update server.
 */
public interface UpdateApi {
}
