// Stand-in: the server side of the mPRM stand-in (not the real product); serves a folder of bundle jars.
package com.zalnoren.mprm.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.zalnoren.mprm.admin.softrepository.ClientBundle;
import com.zalnoren.mprm.admin.softrepository.resolve.Bundle;
import com.zalnoren.mprm.admin.softrepository.resolve.Capability;
import com.zalnoren.mprm.admin.softrepository.resolve.Requirement;
import com.zalnoren.mprm.admin.softrepository.resolve.ResolutionResult;
import com.zalnoren.mprm.util.bundles.BundleUtilities;
import com.zalnoren.mprm.util.bundles.Package;

/**
 * Resolves asked bundles against the client's capabilities and the repository's bundles, from the
 * manifests. Each Import-Package / Require-Bundle entry is a requirement (optional with
 * resolution:=optional); one the client (or the bundle itself) satisfies has no satisfying bundles;
 * alternatives give several solutions; a required one nobody satisfies fails its bundle (failure
 * code 1). A bundle with fragments in the repository gets one extend, optional and multiple
 * requirement that its fragments satisfy together.
 */
final class Resolver {
	private static final int MAX_STEPS = 20000;

	private final List<Repository.Entry> entries;
	private final Map<Repository.Entry, ClientBundle> described;
	private final Hashtable<String, List<String>> capabilities;
	private final Map<Repository.Entry, Node> nodes = new LinkedHashMap<Repository.Entry, Node>();

	/** A bundle reached while resolving. */
	private static final class Node {
		final Repository.Entry entry;
		final Bundle bundle;
		final List<Requirement> requirements = new ArrayList<Requirement>();
		final List<List<Node>> satisfiers = new ArrayList<List<Node>>();
		boolean resolvable = true;

		Node(Repository.Entry entry, ClientBundle cb) {
			this.entry = entry;
			this.bundle = new Bundle(cb);
		}
	}

	Resolver(List<Repository.Entry> entries, Map<Repository.Entry, ClientBundle> described, Hashtable<String, List<String>> capabilities) {
		this.entries = entries;
		this.described = described;
		this.capabilities = capabilities == null ? new Hashtable<String, List<String>>() : capabilities;
	}

	ResolutionResult resolve(String[] ids, int max) {
		List<Requirement> initial = new ArrayList<Requirement>();
		List<Node> roots = new ArrayList<Node>();
		boolean allKnown = true;
		for (String id : ids) {
			Requirement r = new Requirement("Bundle", id, false, false, false); //$NON-NLS-1$
			Node n = null;
			for (Repository.Entry e : entries) {
				if (e.id().equals(id)) {
					n = node(e);
				}
			}
			if (n == null) {
				allKnown = false;
				r.setSatisfaction(new Bundle[0], false);
			} else {
				roots.add(n);
				r.setSatisfaction(new Bundle[] { n.bundle }, true);
			}
			initial.add(r);
		}
		markUnresolvable();

		List<Bundle[]> solutions = new ArrayList<Bundle[]>();
		boolean rootsOk = allKnown && roots.stream().allMatch(n -> n.resolvable);
		if (rootsOk && max > 0) {
			Set<Set<Node>> found = new LinkedHashSet<Set<Node>>();
			search(new LinkedHashSet<Node>(roots), found, max, new int[1]);
			List<Set<Node>> sorted = new ArrayList<Set<Node>>(found);
			sorted.sort(Comparator.comparingInt(Set::size));
			Set<Node> used = new HashSet<Node>();
			for (Set<Node> s : sorted) {
				used.addAll(s);
				solutions.add(s.stream().map(n -> n.bundle).toArray(Bundle[]::new));
			}
			// only bundles of some solution are named as satisfying, as the client maps each to its solutions
			for (Node n : nodes.values()) {
				for (int i = 0; i < n.requirements.size(); i++) {
					List<Node> sat = n.satisfiers.get(i);
					if (sat != null) {
						Requirement r = n.requirements.get(i);
						r.setSatisfaction(sat.stream().filter(used::contains).map(x -> x.bundle).toArray(Bundle[]::new), r.canBeSatisfied());
					}
				}
			}
		}
		Bundle[] all = nodes.values().stream().map(n -> n.bundle).toArray(Bundle[]::new);
		return new ResolutionResult(all, initial.toArray(new Requirement[0]), solutions);
	}

	/** The node of an entry, made with its requirements (and the nodes they reach) on first use. */
	private Node node(Repository.Entry e) {
		Node n = nodes.get(e);
		if (n != null) {
			return n;
		}
		n = new Node(e, described.get(e));
		nodes.put(e, n);
		for (String header : new String[] { "Import-Package", "Require-Bundle" }) { //$NON-NLS-1$ //$NON-NLS-2$
			boolean pkg = header.startsWith("Import"); //$NON-NLS-1$
			for (String entry : BundleUtilities.parseHeader(e.headers.get(header))) {
				Package p = new Package(entry);
				boolean optional = "optional".equals(p.getParameter("resolution:")); //$NON-NLS-1$ //$NON-NLS-2$
				String range = pkg ? p.getParameter("version") : p.getParameter("bundle-version"); //$NON-NLS-1$ //$NON-NLS-2$
				if (pkg && range == null) {
					range = p.getParameter("specification-version"); //$NON-NLS-1$
				}
				for (String name : p.getPackageNames()) {
					Requirement r = new Requirement(header, p.getPackageNames().length == 1 ? entry : entry.replace(String.join(";", p.getPackageNames()), name), //$NON-NLS-1$
							optional, false, false);
					n.requirements.add(r);
					if ((pkg && (name.startsWith("java.") || provides(e, name, range))) //$NON-NLS-1$
							|| clientProvides(pkg ? BundleUtilities.CAP_PACKAGE : BundleUtilities.CAP_BUNDLE, name, range)) {
						r.setSatisfaction(new Bundle[0], true);
						n.satisfiers.add(null);
						continue;
					}
					List<Node> sat = new ArrayList<Node>();
					List<Repository.Entry> candidates = new ArrayList<Repository.Entry>();
					for (Repository.Entry c : entries) {
						if (c != e && (pkg ? provides(c, name, range) : c.symbolicName.equals(name) && inRange(c.version, range))) {
							candidates.add(c);
						}
					}
					candidates.sort((a, b) -> compare(b.version, a.version));
					for (Repository.Entry c : candidates) {
						sat.add(node(c));
					}
					n.satisfiers.add(sat);
					r.setSatisfaction(sat.stream().map(x -> x.bundle).toArray(Bundle[]::new), optional || !sat.isEmpty());
				}
			}
		}
		List<Node> fragments = new ArrayList<Node>();
		for (Repository.Entry c : entries) {
			Package host = c.headers.containsKey("Fragment-Host") ? new Package(c.headers.get("Fragment-Host")) : null; //$NON-NLS-1$ //$NON-NLS-2$
			if (c != e && host != null && host.getPackageNames()[0].equals(e.symbolicName) && inRange(e.version, host.getParameter("bundle-version"))) { //$NON-NLS-1$
				fragments.add(node(c));
			}
		}
		if (!fragments.isEmpty()) {
			Requirement r = new Requirement("Fragment-Host", e.symbolicName, true, true, true); //$NON-NLS-1$
			r.setSatisfaction(fragments.stream().map(x -> x.bundle).toArray(Bundle[]::new), true);
			n.requirements.add(r);
			n.satisfiers.add(fragments);
		}
		n.bundle.setBundleRequirements(n.requirements.toArray(new Requirement[0]));
		return n;
	}

	/** Marks (to a fixed point) the bundles with a required requirement that has no resolvable way. */
	private void markUnresolvable() {
		boolean changed = true;
		while (changed) {
			changed = false;
			for (Node n : nodes.values()) {
				if (!n.resolvable) {
					continue;
				}
				for (int i = 0; i < n.requirements.size(); i++) {
					if (blocks(n, i)) {
						n.resolvable = false;
						changed = true;
						break;
					}
				}
			}
		}
		for (Node n : nodes.values()) {
			if (!n.resolvable) {
				List<Object> reasons = new ArrayList<Object>();
				for (int i = 0; i < n.requirements.size(); i++) {
					if (blocks(n, i)) {
						reasons.add(new Capability(n.requirements.get(i).getName(), n.requirements.get(i).getValue()));
					}
				}
				n.bundle.setFailure(Bundle.FAILURE_REQUIREMENTS, reasons.toArray());
			}
		}
	}

	/** True if the requirement i of n is required and none of its satisfying bundles resolves. */
	private static boolean blocks(Node n, int i) {
		List<Node> sat = n.satisfiers.get(i);
		return sat != null && !n.requirements.get(i).isOptional() && sat.stream().noneMatch(x -> x.resolvable);
	}

	/**
	 * Depth-first: picks a satisfier (all of them for a multiple requirement) for the first open
	 * requirement until none is open; an optional one without a resolvable satisfier stays open.
	 */
	private void search(LinkedHashSet<Node> selected, Set<Set<Node>> found, int max, int[] steps) {
		if (found.size() >= max || ++steps[0] > MAX_STEPS) {
			return;
		}
		for (Node n : selected) {
			for (int i = 0; i < n.satisfiers.size(); i++) {
				List<Node> sat = n.satisfiers.get(i);
				if (sat == null || sat.stream().anyMatch(selected::contains)) {
					continue;
				}
				List<Node> choices = sat.stream().filter(x -> x.resolvable).collect(Collectors.toList());
				if (choices.isEmpty()) {
					continue;
				}
				List<List<Node>> picks = n.requirements.get(i).isMultiple() ? List.of(choices)
						: choices.stream().map(List::of).collect(Collectors.toList());
				for (List<Node> pick : picks) {
					LinkedHashSet<Node> next = new LinkedHashSet<Node>(selected);
					next.addAll(pick);
					search(next, found, max, steps);
				}
				return;
			}
		}
		Set<Node> solution = Collections.unmodifiableSet(selected);
		if (!found.contains(solution)) {
			found.add(solution);
		}
	}

	private boolean clientProvides(String capability, String name, String range) {
		List<String> values = capabilities.get(capability);
		if (values != null) {
			for (String v : values) {
				Package p = new Package(v);
				if (p.getPackageNames().length > 0 && p.getPackageNames()[0].equals(name) && inRange(p.getStringVesion(), range)) {
					return true;
				}
			}
		}
		return false;
	}

	private static boolean provides(Repository.Entry e, String pkgName, String range) {
		List<String> exports = BundleUtilities.getManifestCapabilities(new Hashtable<Object, Object>(e.headers)).get(BundleUtilities.CAP_PACKAGE);
		if (exports != null) {
			for (String v : exports) {
				Package p = new Package(v);
				if (p.getPackageNames()[0].equals(pkgName) && inRange(p.getStringVesion(), range)) {
					return true;
				}
			}
		}
		return false;
	}

	/** OSGi version range test: "[a,b)", "(a,b]", or "a" meaning at least a; null range matches all. */
	static boolean inRange(String version, String range) {
		if (range == null || range.trim().isEmpty()) {
			return true;
		}
		String v = version == null ? "0.0.0" : version; //$NON-NLS-1$
		String r = range.trim();
		char first = r.charAt(0);
		if (first != '[' && first != '(') {
			return compare(v, r) >= 0;
		}
		char last = r.charAt(r.length() - 1);
		String[] bounds = r.substring(1, r.length() - 1).split(","); //$NON-NLS-1$
		int lo = compare(v, bounds[0].trim());
		int hi = bounds.length > 1 ? compare(v, bounds[1].trim()) : -1;
		return (first == '[' ? lo >= 0 : lo > 0) && (last == ']' ? hi <= 0 : hi < 0);
	}

	/** Compares OSGi versions major.minor.micro.qualifier. */
	static int compare(String a, String b) {
		String[] x = a.trim().split("\\.", 4); //$NON-NLS-1$
		String[] y = b.trim().split("\\.", 4); //$NON-NLS-1$
		for (int i = 0; i < 3; i++) {
			int c = Integer.compare(num(x, i), num(y, i));
			if (c != 0) {
				return c;
			}
		}
		return (x.length > 3 ? x[3] : "").compareTo(y.length > 3 ? y[3] : ""); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private static int num(String[] parts, int i) {
		try {
			return i < parts.length ? Integer.parseInt(parts[i].trim()) : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
