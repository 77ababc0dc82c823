// Stand-in for a class of the phone's system_server (compiled apart, loaded child-first by the
// module start): the members the module looks up, with plain bodies.
package com.android.server.pm;

import com.android.server.pm.pkg.PackageState;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class PackageManagerLocal {
    /** The installed packages by name. */
    public final Map<String, PackageState> packages = new TreeMap<>();

    public FilteredSnapshot withFilteredSnapshot() {
        return new FilteredSnapshot(new TreeMap<>(packages));
    }

    public static final class FilteredSnapshot implements AutoCloseable {
        private final Map<String, PackageState> packages;

        FilteredSnapshot(Map<String, PackageState> packages) {
            this.packages = packages;
        }

        public PackageState getPackageState(String packageName) {
            return packages.get(packageName);
        }

        public List<String> getPackageNames() {
            return new ArrayList<>(packages.keySet());
        }

        @Override
        public void close() {}
    }
}
