#!/usr/bin/env python3
"""Writes one R.java per library package: the names of that library's R.txt, the values of the app's.

usage: rjava.py APP_R_TXT OUT_DIR APP_PACKAGE PACKAGE=LIB_R_TXT...
"""
import os, sys


def read(path):
    entries = {}
    with open(path) as f:
        for line in f:
            parts = line.split(None, 3)
            if len(parts) == 4:
                entries[(parts[1], parts[2])] = (parts[0], parts[3].strip())
    return entries


def main():
    app = read(sys.argv[1])
    out, app_package = sys.argv[2], sys.argv[3]
    wanted = {}
    for item in sys.argv[4:]:
        package, path = item.split("=", 1)
        if package and package != app_package:
            wanted.setdefault(package, set()).update(read(path))
    for package, names in wanted.items():
        kinds = {}
        for kind, name in sorted(names):
            if (kind, name) in app:
                kinds.setdefault(kind, []).append((name,) + app[(kind, name)])
        lines = [f"package {package};", "", "public final class R {"]
        for kind, fields in kinds.items():
            lines.append(f"  public static final class {kind} {{")
            for name, java_type, value in fields:
                lines.append(f"    public static final {java_type} {name} = {value};")
            lines.append("  }")
        lines.append("}")
        folder = os.path.join(out, *package.split("."))
        os.makedirs(folder, exist_ok=True)
        with open(os.path.join(folder, "R.java"), "w") as f:
            f.write("\n".join(lines) + "\n")


if __name__ == "__main__":
    main()
