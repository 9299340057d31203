/*
 * Wraps the module list of the reply; it starts empty, so a reply without a modules key yields no
 * entries.
 */
package com.renvatro.android.smartpanicsNG.domain.awcc;

import java.util.ArrayList;
import java.util.List;

/** Reply of /Rest/Security/Modules/11/Security: the modules of an account. */
public class AwccConfig {
    private List<AwccLabel> modules = new ArrayList<>();

    public List<AwccLabel> getModules() { return modules; }
}
