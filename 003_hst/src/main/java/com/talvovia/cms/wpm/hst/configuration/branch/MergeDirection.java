package com.talvovia.cms.wpm.hst.configuration.branch;

/**
 * Decides which channel is 'from' and which owns the upstream.
 */
public enum MergeDirection {
        /**
         * Changes are applied from the branch channel to the channel it is a branch of.
         */
        REINTEGRATE,

        /**
         * Changes are applied from the channel the branch is a branch of to the branch channel.
         */
        UPDATE }
