import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * A best-first table of names and scores, kept in one record store as a count followed by
 * name and score pairs.
 */
public final class HighScores {
    private String store;
    private int size;
    private int count;
    private String[] names;
    private int[] scores;

    public HighScores(String store, int size) {
        this.store = store;
        this.size = size;
        this.names = new String[size];
        this.scores = new int[size];
        try {
            byte[] data = Gfx.readRecord(store);
            if (data != null) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                int n = Math.min(in.readInt(), size);
                for (int i = 0; i < n; i++) {
                    this.names[i] = in.readUTF();
                    this.scores[i] = in.readInt();
                }
                this.count = n;
            }
        } catch (Exception e) {
            // An unreadable record leaves the table empty.
        }
    }

    public int getCount() {
        return this.count;
    }

    public String getName(int rank) {
        return this.names[rank - 1];
    }

    public int getScore(int rank) {
        return this.scores[rank - 1];
    }

    /**
     * A score equal to an existing one ranks below it; 0 when a full table has no room for it.
     */
    public int getRank(int score) {
        int i = 0;
        while (i < this.count && this.scores[i] >= score) {
            i++;
        }
        return i < this.size ? i + 1 : 0;
    }

    public void insert(String name, int score) {
        int rank = getRank(score);
        if (rank == 0) {
            return;
        }
        if (this.count < this.size) {
            this.count++;
        }
        for (int i = this.count - 1; i >= rank; i--) {
            this.names[i] = this.names[i - 1];
            this.scores[i] = this.scores[i - 1];
        }
        this.names[rank - 1] = name;
        this.scores[rank - 1] = score;
    }

    public void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(this.count);
            for (int i = 0; i < this.count; i++) {
                out.writeUTF(this.names[i]);
                out.writeInt(this.scores[i]);
            }
            Gfx.writeRecord(this.store, bytes.toByteArray());
        } catch (Exception e) {
            // The table stays in memory when it cannot be stored.
        }
    }
}
