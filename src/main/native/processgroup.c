/*
 * Native part of ProcessGroupHelper.
 */
#include <errno.h>
#include <signal.h>
#include <sys/types.h>

#include "com_sap_jdk_ext_process_ProcessGroupHelper.h"

/*
 * Signals the process group led by groupLeader: SIGKILL when force, SIGTERM otherwise.
 * Returns 0 on success, else the error number. A leader of 0 or 1 is refused, since
 * kill() would read it as this process's own group or as every process.
 */
JNIEXPORT jint JNICALL Java_com_sap_jdk_ext_process_ProcessGroupHelper_killProcessGroup0(JNIEnv *env, jclass cls, jlong groupLeader, jboolean force)
{
    if (groupLeader <= 1)
        return EINVAL;
    if (kill(-(pid_t) groupLeader, force ? SIGKILL : SIGTERM) != 0)
        return errno;
    return 0;
}
