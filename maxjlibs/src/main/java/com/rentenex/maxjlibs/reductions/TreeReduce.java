package com.rentenex.maxjlibs.reductions;

import com.rentenex.maxcompiler.v2.kernelcompiler.Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.KernelObjectVectorizable;
import com.rentenex.maxjlibs.functors.BinaryFunctor.AssociativeBinaryFunctor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Class to tree reduce a list of kernel objects with a user-specified operation.
 */
public class TreeReduce
{
    /**
     * Reduces a list of kernel objects with a user-specified association function
     * In this order: ((val[0] op val[1]) op (val[2] op val[3])) ...
     * @param reduceFunc The function to reduce with (e.g. adds, mults, maxs, mins)
     * @param vecs The list of values to reduce
     * @return The reduced value
     */
    public static <T extends KernelObjectVectorizable<T, T>>
    T reduce(AssociativeBinaryFunctor<T> reduceFunc, T ... vecs)
    {
        if (vecs.length <= 0)
            throw new RuntimeException("Input length for reduction needs to be >= 1.");

        List<T> nodes = Arrays.asList(vecs);

        while (nodes.size() > 1)
        {
            // The extra slot holds the carried odd node.
            List<T> newNodes = new ArrayList<T>(nodes.size()/2 + 1);

            for (int i = 0; i < nodes.size(); i += 2)
            {
                // An odd node is carried up unchanged. Five values reduce as 5 -> 3 -> 2 -> 1
                // nodes.
                if (i + 1 < nodes.size())
                    newNodes.add(reduceFunc.op(nodes.get(i), nodes.get(i + 1)));
                else
                    newNodes.add(nodes.get(i));
            }

            nodes = newNodes;
        }

        // A single input is returned without applying reduceFunc.
        return nodes.get(0);
    }


    /**
     * Reduces a list of kernel objects with a user-specified association function
     * In this order: ((val[0] op val[1]) op (val[2] op val[3])) ...
     * @param <T> The type of values to reduce
     * @param pipeLevels Number of tree levels between pipeline stages
     * @param reduceFunc The function to reduce with (e.g. adds, mults, maxs, mins)
     * @param vecs The list of values to reduce
     * @return The reduced value
     */
    public static <T extends KernelObjectVectorizable<T, T>>
    T reduce(int pipeLevels, AssociativeBinaryFunctor<T> reduceFunc, T ... vecs)
    {
    	return reduce(pipeLevels, false, reduceFunc, vecs);
    }    

    /**
     * Reduces a list of kernel objects with a user-specified association function
     * In this order: ((val[0] op val[1]) op (val[2] op val[3])) ...
     * @param pipeLevels Number of tree levels between pipeline stages
     * @param pipeOut Pipeline the output even if the pipeline levels doesn't require it
     * @param reduceFunc The function to reduce with (e.g. adds, mults, maxs, mins)
     * @param vecs The list of values to reduce
     * @return The reduced value
     */
    public static <T extends KernelObjectVectorizable<T, T>>
    T reduce(int pipeLevels, boolean pipeOut, AssociativeBinaryFunctor<T> reduceFunc, T ... vecs)
    {
        if (vecs.length <= 0)
            throw new RuntimeException("Input length for reduction needs to be >= 1.");

        // All pipeline registers are created in the first input's kernel.
        Kernel kernel = vecs[0].getKernel();
        List<T> nodes = Arrays.asList(vecs);

        boolean pipedThisLevel = false;
        int level = 0;
        while (nodes.size() > 1)
        {
            List<T> newNodes = new ArrayList<T >(nodes.size()/2 + 1);

            for (int i = 0; i < nodes.size(); i += 2)
            {
                if (i + 1 < nodes.size())
                {
                    // Reset for each pair, so after the loop this reflects only the last pair
                    // built. The final level always reduces exactly two nodes, so it records
                    // whether the output was already pipelined.
                    pipedThisLevel = false;
                    T newNode = reduceFunc.op(nodes.get(i), nodes.get(i + 1));
                    // Pipelines the pair results of every pipeLevels-th level, counting levels
                    // from 0. With pipeLevels = 2, levels 1, 3, 5 are registered. pipeLevels must
                    // be at least 1, and 0 throws ArithmeticException.
                    if (level % pipeLevels == pipeLevels - 1)
                    {
                        pipedThisLevel = true;
                        newNode = kernel.optimization.pipeline(newNode);
                    }
                    newNodes.add(newNode);
                }
                else
                    newNodes.add(nodes.get(i));
            }

            nodes = newNodes;
            level++;
        }
        // With a single input the loop never runs, so pipeOut registers that input itself.
        if (pipeOut && !pipedThisLevel)
            return kernel.optimization.pipeline(nodes.get(0));
        return nodes.get(0);
    }
}
