package com.cytador.bilishell.data
